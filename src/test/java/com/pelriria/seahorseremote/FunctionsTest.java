/*
 * Exercises the file logging in Functions. Log writes each entry to the normal log, which rotates
 * through two files, and to the debug log. LogDebug writes to the debug log only. GetLogText and
 * GetDebugLogText read back newest first. The Clear methods empty one log each,
 * isDebugLogOver80percent reports the debug log's size, and HexString formats single bytes.
 */
package com.pelriria.seahorseremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logsRingThroughTwoFilesAndReadBackNewestFirst() {
        // 500 two-line entries are enough to fill one file and start writing the B file.
        for (int i = 0; i < 500; i++) {
            Functions.Log(context, new Date(), "entry " + i + "\nsecond line");
        }
        assertTrue(context.getFileStreamPath("onlinetaxi_log_B").length() > 0);
        String[] lines = Functions.GetLogText(context).split("\n");
        // The embedded newline is stored as ", " so each entry stays on one line, and the newest
        // entry is read first.
        assertTrue(lines[0], lines[0].endsWith("entry 499, second line"));
        assertTrue(lines[1].endsWith("entry 498, second line"));
        // About one file's worth is kept, oldest first to go, and no partial line.
        assertTrue(lines.length > 200 && lines.length < 500);
        // The oldest line kept still starts with a full "dd MMM yy HH:mm:ss: " timestamp.
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("\\d\\d \\w{3} \\d\\d [\\d:]{8}: entry \\d+, second line"));

        Functions.LogDebug(context, new Date(), "debug only");
        String debug = Functions.GetDebugLogText(context);
        assertTrue(debug, debug.startsWith(Functions.Timestamp(new Date(), "dd MMM yy")));
        // Debug entries carry "DEBUG: " and the writing thread's name. The Log entry before them
        // shows up in the debug log as well, tagged with its thread.
        assertTrue(debug.split("\n")[0].endsWith("DEBUG: (" + Thread.currentThread().getName() + ") debug only"));
        assertTrue(debug.split("\n")[1].endsWith(") entry 499, second line"));
        assertFalse(Functions.GetLogText(context).contains("debug only"));

        // ClearLog empties the normal log only; the debug log keeps its entries until
        // ClearDebugLog.
        Functions.ClearLog(context);
        assertEquals("", Functions.GetLogText(context).trim());
        assertTrue(Functions.GetDebugLogText(context).contains("debug only"));
        Functions.ClearDebugLog(context);
        assertEquals("", Functions.GetDebugLogText(context).trim());
    }

    @Test
    public void twoThreadsLoggingAtOnceKeepEveryEntry() throws InterruptedException {
        // Two writers run at once, and every line of both logs must still be one whole entry, none
        // cut or merged.
        Thread other = new Thread(() -> {
            for (int i = 0; i < 1000; i++) Functions.Log(context, new Date(), "other " + i);
        });
        other.start();
        for (int i = 0; i < 1000; i++) Functions.Log(context, new Date(), "main " + i);
        other.join();
        for (String line : (Functions.GetLogText(context) + Functions.GetDebugLogText(context)).split("\n")) {
            assertTrue(line, line.matches("\\d\\d \\w{3} \\d\\d [\\d:]{8}: (\\(.*\\) )?(main|other) \\d+"));
        }
    }

    @Test
    public void debugLogIsOver80PercentPast81920Bytes() {
        StringBuilder kb = new StringBuilder();
        for (int i = 0; i < 1000; i++) kb.append('x');
        // Each entry is 1000 characters plus its timestamp and tag, so 78 of them stay under 81920
        // bytes and 84 go over.
        for (int i = 0; i < 78; i++) Functions.LogDebug(context, new Date(), kb.toString());
        assertFalse(Functions.isDebugLogOver80percent(context));
        for (int i = 0; i < 6; i++) Functions.LogDebug(context, new Date(), kb.toString());
        assertTrue(Functions.isDebugLogOver80percent(context));
    }

    @Test
    public void hexStringGivesTwoUppercaseDigits() {
        // The true flag adds the 0x prefix. Negative bytes such as 0xAF still give just two
        // digits, and 7 is padded to 07.
        assertEquals("0xAF", Functions.HexString((byte) 0xAF, true));
        assertEquals("07", Functions.HexString((byte) 7, false));
        assertEquals("F0", Functions.HexString((byte) 0xF0, false));
        assertEquals("9C", Functions.HexString((byte) 0x9C, false));
    }
}
