/*
 * Groups static helpers for deleting files, parsing and formatting dates with Locale.US, turning a
 * byte into hex text, and keeping two rotating logs in app-private files. Each log is a pair of
 * files, A and B. Writers append to A unless A is already past its size limit, and once the file
 * just written passes the limit, the other file is emptied, so the pair takes turns. The reader
 * methods join the tail of the older file to the newer file and return the lines newest first.
 * Every entry written through Log is also copied into the debug log by doLogDebug.
 */
package com.pelriria.seahorseremote;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Functions
{
    private static final String LOG_TAG = "Seahorse";

    /**
     * Returns the result of File.delete, which is false when nothing was removed. Any exception,
     * including the NullPointerException a null fileName causes in the File constructor, is logged
     * with code FUN.DELF.001 and also yields false.
     */
    public static boolean deleteFile(Context context, Date sysTime, String fileName)
    {
        boolean ret = false;
        try
        {
            File f = new File(fileName);
            ret = f.delete();
        }
        catch (Exception ex)
        {
            Functions.Log(context, sysTime, "#FUN.DELF.001 - Error deleting file. Error: "+ex.toString());
        }

        return ret;
    }

    public static final String PACKET_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String PACKET_DATE_FORMAT_USER = "dd MMM h:mm a";

    /**
     * Returns null instead of throwing when the text does not match dateFormat, so callers must
     * check for null. Locale.US keeps month and AM/PM names in English whatever the device locale
     * is.
     */
    public static Date Time(String time, String dateFormat)
    {
        Date ret = null;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            ret = sdf.parse(time);
        }
        catch(ParseException ex)
        {

        }
        return ret;
    }

    public static Date PacketTime(String time)
    {
        return Time(time, PACKET_DATE_FORMAT);
    }

    public static String Timestamp(String dateFormat)
    {
        return Timestamp(new Date(), dateFormat);
    }

    public static String Timestamp(Date date, String dateFormat)
    {
        String ret = "";
        // Each call builds a new SimpleDateFormat, so no formatter instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        ret = sdf.format(date);
        return ret;
    }

    public static String UserTimestamp(Date date)
    {
        return Timestamp(date, Functions.PACKET_DATE_FORMAT_USER);
    }

    /**
     * Limit in bytes for each main log file. A file can end up one entry larger than this, because
     * the size is checked before the entry is appended.
     */
    private static final int MAX_LOG_FILE_SIZE = 10240;

    private static String LOG_FILENAME_A = "onlinetaxi_log_A";
    private static String LOG_FILENAME_B = "onlinetaxi_log_B";

    // The methods that set a busy flag are synchronized on this class, so no other thread ever
    // finds one set.
    private static boolean logBusy = false;

    public static void Log(Context context, String logMessage)
    {
        Log(context, new Date(), logMessage);
    }

    /**
     * Trace with the limit of 10240: A grows until an entry takes it past 10240, which empties B.
     * Later entries go to B until B passes 10240, which empties A. The next entry goes back to A
     * because A's length is now 0.
     */
    public static synchronized void Log(Context context, Date sysTime, String logMessage)
    {
        while(logBusy);
        logBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(LOG_FILENAME_B);
            // Mode "rw" creates a missing file, so the first call also creates both files, which
            // GetLogText needs before it can open them read-only.
            rafA = new RandomAccessFile(filePathA, "rw");
            rafB = new RandomAccessFile(filePathB, "rw");

            RandomAccessFile file = rafA;
            long fileSize = file.length();
            if (file.length() > MAX_LOG_FILE_SIZE)
            {
                file = rafB;
                fileSize = rafB.length();
            }
            file.seek(fileSize);
            String stamp = Functions.Timestamp(sysTime, "dd MMM yy HH:mm:ss: ");
            // Carriage returns are removed and newlines become ", " so that each entry stays on
            // one line, which the readers rely on when they split on newlines.
            stamp += logMessage.replace("\r", "").replace("\n", ", ") + "\n";
            // writeBytes keeps only the low eight bits of each char, so characters outside Latin-1
            // are not stored as typed.
            file.writeBytes(stamp);

            if (file.equals(rafA))
            {
                if (rafA.length() > MAX_LOG_FILE_SIZE)
                {
                    rafB.setLength(0);
                    rafB.seek(0);
                }
            }
            else
            {
                if (rafB.length() > MAX_LOG_FILE_SIZE)
                {
                    rafA.setLength(0);
                    rafA.seek(0);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("PanicBoxBluetoothModule", "Log - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        // The flag is cleared before the debug copy, which uses its own flag. That call runs while
        // this thread still holds the class monitor, which Java lets the same thread re-enter.
        logBusy = false;
        //Log debug
        doLogDebug(context, sysTime, logMessage, false);
    }

    /**
     * Builds the entry from errFuncID, the exception's toString and, when a stack trace exists,
     * the line number of its top frame, then writes it through Log.
     */
    public static void Log(Context context, Date sysTime, String errFuncID, Exception exception)
    {
        String error = " Error: " + exception.toString();
        String errLineNum = "";
        if (exception.getStackTrace().length > 0)
            errLineNum = " - Error on line " + exception.getStackTrace()[0].getLineNumber();
        Log(context, sysTime, errFuncID + error + errLineNum);
    }

    public static void LogDebug(Context context, Date sysTime, String logMessage)
    {
        doLogDebug(context, sysTime, logMessage, true);
    }

    /**
     * Each debug file has a limit of 50 × 1024 = 51200 bytes, five times the main log's limit.
     */
    private static final int MAX_DEBUG_LOG_FILE_SIZE = 50 * 1024;

    private static String DEBUG_LOG_FILENAME_A = "onlinetaxi_log_debug_A";
    private static String DEBUG_LOG_FILENAME_B = "onlinetaxi_log_debug_B";

    private static boolean debugLogBusy = false;

    /**
     * Uses the same rotation as Log, but on the debug pair with its larger limit, and returns
     * silently on a null message or context. Entries from LogDebug carry the DEBUG: marker, which
     * the copies made by Log lack, and every line names the thread that wrote it.
     */
    public static synchronized void doLogDebug(Context context, Date sysTime, String logMessage, boolean isDebug)
    {
        if (logMessage == null || context == null)
            return;

        while (debugLogBusy);
        debugLogBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(DEBUG_LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(DEBUG_LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "rw");
            rafB = new RandomAccessFile(filePathB, "rw");

            RandomAccessFile file = rafA;
            long fileSize = file.length();
            if (file.length() > MAX_DEBUG_LOG_FILE_SIZE)
            {
                file = rafB;
                fileSize = rafB.length();
            }
            file.seek(fileSize);
            String stamp = Functions.Timestamp(sysTime, "dd MMM yy HH:mm:ss: ");
            stamp += (isDebug ? "DEBUG: " : "") + "("+Thread.currentThread().getName()+") " + logMessage.replace("\r", "").replace("\n",", ") + "\n";
            file.writeBytes(stamp);

            if (file.equals(rafA))
            {
                if (rafA.length() > MAX_DEBUG_LOG_FILE_SIZE)
                {
                    rafB.setLength(0);
                    rafB.seek(0);
                }
            }
            else
            {
                if (rafB.length() > MAX_DEBUG_LOG_FILE_SIZE)
                {
                    rafA.setLength(0);
                    rafA.seek(0);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("BluetoothModule", "doLogDebug - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        debugLogBusy = false;
    }

    /**
     * Compares the combined length of both debug files with their joint capacity of 2 × 51200 =
     * 102400 bytes, so more than 81920 bytes gives true. Because size is a double, the division is
     * not truncated. If the open of A fails, size stays 0 and the result is false. Mode "rw"
     * creates missing files.
     */
    public static synchronized boolean isDebugLogOver80percent(Context context)
    {
        double size = 0;

        while (debugLogBusy);
        debugLogBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(DEBUG_LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(DEBUG_LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "rw");
            rafB = new RandomAccessFile(filePathB, "rw");
            size = rafA.length();
            size += rafB.length();
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "doLogDebug - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        debugLogBusy = false;

        return ((size/(MAX_DEBUG_LOG_FILE_SIZE*2))>0.8?true:false);
    }

    /**
     * Truncates both main log files to zero length, creating them if they are absent. The next Log
     * call then starts again in A.
     */
    public static synchronized void ClearLog(Context context)
    {
        while(logBusy);
        logBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "rw");
            rafB = new RandomAccessFile(filePathB, "rw");
            rafA.setLength(0);
            rafB.setLength(0);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "ClearLog - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        logBusy = false;
    }

    public static synchronized void ClearDebugLog(Context context)
    {
        while (debugLogBusy);
        debugLogBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(DEBUG_LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(DEBUG_LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "rw");
            rafB = new RandomAccessFile(filePathB, "rw");
            rafA.setLength(0);
            rafB.setLength(0);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "ClearDebugLog - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        debugLogBusy = false;
    }

    /**
     * Opens both files read-only, so if Log has never created them the open throws, the catch
     * reports it and "" is returned. The older file is A when A is past the limit and B otherwise.
     */
    public static synchronized String GetLogText(Context context)
    {
        String ret = "";

        while(logBusy);
        logBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "r");
            rafB = new RandomAccessFile(filePathB, "r");

            int fileASize = (int)rafA.length();
            int fileBSize = (int)rafB.length();

            // Starts the read so that about MAX_LOG_FILE_SIZE bytes remain across both files.
            // Example: A at 10300 bytes and B at 2000 bytes give 12300 - 10240 = 2060, so reading
            // begins at offset 2060 in A. A negative result means both files fit, and reading
            // begins at 0.
            int seekFile = (fileASize + fileBSize) - MAX_LOG_FILE_SIZE;

            RandomAccessFile file = rafA;
            if (fileASize > MAX_LOG_FILE_SIZE)
            {
                file = rafA;
            }
            else
            {
                file = rafB;
            }
            file.seek(seekFile < 0 ? 0 : seekFile);
            byte[] s_temp = null;
            int readA = -1;
            int readB = 0;
            // Skip to the start of the next full line
            do
            {
                // Even from offset 0, this loop drops the first line of a non-empty older file,
                // because it reads up to and including a newline before any byte is kept.
                readA = file.read();
            } while (readA != '\n' && readA != -1);
            readB = (int)file.length() - (int)file.getFilePointer();

            // The buffer holds the rest of the older file followed by the whole newer file. The
            // newer file is read from offset 0 because it was just opened and never repositioned.
            s_temp = new byte[readB + ((file.equals(rafA))? (int)rafB.length():(int)rafA.length())];
            file.read(s_temp);

            file = (file.equals(rafA) ? rafB : rafA);
            file.read(s_temp, readB, (int)file.length());
            StringBuilder sb = new StringBuilder("");
            // The bytes are decoded with the platform default charset. split drops trailing empty
            // strings, so the final newline adds no empty entry, but an empty buffer still yields
            // one empty part, and the result is then a single newline.
            String[] parts = new String(s_temp).split("\n");
            // Newest lines first
            for (int p = parts.length; p > 0; p--)
            {
                sb.append(parts[p-1]).append("\n");
            }
            ret = sb.toString();
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "GetLogText - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        logBusy = false;
        return ret;
    }

    /**
     * Follows the same steps as GetLogText on the debug pair and its 51200-byte limit. Example: A
     * at 51300 bytes and B at 1000 bytes give a start offset of 1100 in A.
     */
    public static synchronized String GetDebugLogText(Context context)
    {
        String ret = "";

        while (debugLogBusy);
        debugLogBusy = true;
        RandomAccessFile rafA = null;
        RandomAccessFile rafB = null;
        try
        {
            File filePathA = context.getFileStreamPath(DEBUG_LOG_FILENAME_A);
            File filePathB = context.getFileStreamPath(DEBUG_LOG_FILENAME_B);
            rafA = new RandomAccessFile(filePathA, "r");
            rafB = new RandomAccessFile(filePathB, "r");

            int fileASize = (int)rafA.length();
            int fileBSize = (int)rafB.length();

            int seekFile = (fileASize + fileBSize) - MAX_DEBUG_LOG_FILE_SIZE;

            RandomAccessFile file = rafA;
            if (fileASize > MAX_DEBUG_LOG_FILE_SIZE)
            {
                file = rafA;
            }
            else
            {
                file = rafB;
            }
            file.seek(seekFile < 0 ? 0 : seekFile);
            byte[] s_temp = null;
            int readA = -1;
            int readB = 0;
            // Skip to the start of the next full line
            do
            {
                readA = file.read();
            } while (readA != '\n' && readA != -1);
            readB = (int)file.length() - (int)file.getFilePointer();

            s_temp = new byte[readB + ((file.equals(rafA))? (int)rafB.length():(int)rafA.length())];
            file.read(s_temp);

            file = (file.equals(rafA) ? rafB : rafA);
            file.read(s_temp, readB, (int)file.length());
            StringBuilder sb = new StringBuilder("");
            String[] parts = new String(s_temp).split("\n");
            // Newest lines first
            for (int p = parts.length; p > 0; p--)
            {
                sb.append(parts[p-1]).append("\n");
            }
            ret = sb.toString();
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "GetDebugLogText - " + ex.toString());
        }
        finally
        {
            try
            {
                if (rafA != null)
                {
                    rafA.close();
                }
                if (rafB != null)
                {
                    rafB.close();
                }
            }
            catch (Exception ex) { }
        }
        debugLogBusy = false;
        return ret;
    }

    /**
     * Renders val as two upper-case hex digits, optionally after "0x". The shift sign-extends
     * negative bytes, and the 0x0f mask keeps only the four wanted bits. Digits 0 to 9 are
     * appended as decimal ints, and digits 10 to 15 become chars by adding 55, so 10 gives 65,
     * which is 'A'. Example: (byte)0xAF gives "0xAF" with the prefix and "AF" without.
     */
    public static String HexString(byte val, boolean addPrefix)
    {
        String ret = "";
        if (addPrefix)
            ret = "0x";

        int tHigh = (val >> 4)&0x0f;
        if(tHigh < 10)
        {
            ret += tHigh;
        }
        else
        {
            byte bHigh = (byte)(val >> 4);
            bHigh = (byte)(bHigh & 0x0f);
            bHigh += 55;
            ret += String.format("%c", bHigh);
        }

        int tLow = val & 0x0f;
        if(tLow < 10)
        {
            ret += tLow;
        }
        else
        {
            byte bLow = val;
            bLow = (byte)(bLow & 0x0f);
            bLow += 55;
            ret += String.format("%c", bLow);
        }
        return ret;
    }
}
