/*
 * Defines a packet with source and destination IDs, a command byte, a payload and a CRC, along
 * with the framing characters, key bytes and command codes shared within the package. Most command
 * codes have no access modifier, so only classes in this package can read them. All fields are
 * public and mutable, and toString renders them in a brace-framed, comma-separated form for
 * logging.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

import com.pelriria.seahorseremote.Functions;

public class VCPacket {

    /**
     * These values match the literal braces that toString writes around its output.
     */
    public static final char PACKET_SOF = '{';
    public static final char PACKET_EOF='}';

    public static final byte KEYC=0x07;
    public static final byte KEYB=0x43;
    public static final byte KEYA=0x28;

    //acknowledgement packet
    static final byte CMD_ACK = 'A';
    //negative acknowledgement
    static final byte CMD_NACK = 'N';
    //request to send a cmd_ack for source and destination
    static final byte CMD_SENDACK = 0x10;
    //packet containing status information
    static final byte CMD_GETSTATUS = 0x20;
    //reset the chip
    static final byte CMD_RESET = 0x15;

    /**
     * Character literals such as 'B' are compile-time constants that fit in a byte, so they need
     * no cast, unlike the codes above 0x7F below.
     */
    static final byte CMD_SET_BRIGHTNESS = 'B';

    static final byte CMD_PANIC = 'P';
    static final byte CMD_DISCONNECTING = 'Q';
    static final byte CMD_GET_NAME = 'C';
    static final byte CMD_GET_NAME_RESPONSE = 'D';
    static final byte CMD_SET_NAME = 'E';
    static final byte CMD_SET_TESTPANIC = 'H';

    /**
     * Status values 0x00 to 0x03; these are states rather than command codes and do not collide
     * with any command value in this class.
     */
    static final byte CMD_METER_STATUS_STOPPED = 0x00;
    static final byte CMD_METER_STATUS_STARTED = 0x01;
    static final byte CMD_METER_STATUS_PAUSED = 0x02;
    static final byte CMD_METER_STATUS_TOTALLED = 0x03;

    static final byte CMD_GET_FW_VERSION = 'V';
    static final byte CMD_FW_VERSION_RESPONSE = 'W';
    static final byte CMD_HW_VERSION_RESPONSE = 'w';

    static final byte CMD_GET_DIAG = 't';
    static final byte CMD_GET_DIAG_RESPONSE = 'u';

    static final byte CMD_GET_BOOTCOUNT = 'F';
    static final byte CMD_BOOTCOUNT_RESPONSE = 'G';
    //request hw version
    static final byte CMD_GET_HW_VERSION = 'v';


    /**
     * Java bytes are signed, so codes above 0x7F need the (byte) cast and are stored as negative
     * numbers; for example, 0xA0 becomes -96.
     */
    static final byte CMD_METER_TOTAL = (byte) 0xA0;
    static final byte CMD_METER_CARD_SWIPE = (byte) 0xA2;
    static final byte CMD_METER_PAYMENT = (byte) 0xA3;
    static final byte CMD_METER_ADD_EXTRAS = (byte) 0xA1;
    static final byte CMD_METER_GET_EXTRAS = (byte) 0x66;
    static final byte CMD_METER_GET_EXTRAS_RESPONSE = (byte) 0x67;

    static final byte CMD_METER_SET_EXTRAS = (byte) 0x68;

    static final byte CMD_METER_PAUSE_RESPONSE = (byte) 0x86;

    static final byte CMD_METER_REQUEST_STATUS = (byte) 0x8B;
    static final byte CMD_METER_SELECT_TARIFF = (byte) 0x8D;
    static final byte CMD_METER_RESUME = (byte) 0x8F;

    static final byte CMD_METER_GET_TARIFFS = (byte) 0x88;
    static final byte CMD_METER_GET_TARIFFS_RESPONSE = (byte) 0x89;
    static final byte CMD_METER_SET_TARIFFS = (byte) 0x87;

    static final byte CMD_METER_MANUAL_CALIBRATION = (byte) 0x81;
    static final byte CMD_METER_START_CALIBRATION = (byte) 0x82;
    static final byte CMD_METER_STOP_CALIBRATION = (byte) 0x83;
    static final byte CMD_METER_UPDATE_CALIBRATION = (byte) 0x8A;
    static final byte CMD_METER_UPDATE = (byte)0x80;

    // Novax commands
    static final byte CMD_NOVAX_GET_VERSION = (byte)0x92;
    static final byte CMD_NOVAX_VERSION_RESPONSE = (byte)0x93;
    static final byte CMD_NOVAX_GET_STATUS = (byte)0x94;
    static final byte CMD_NOVAX_STATUS_RESPONSE = (byte)0x95;
    static final byte CMD_NOVAX_RESET_SYNC = (byte)0x9A;
    static final byte CMD_NOVAX_CONNECTED_CHANGED = (byte)0x99;
    static final byte CMD_NOVAX_PAYMENT = (byte)0x98;
    static final byte CMD_NOVAX_JOB_COMPLETE = (byte)0x91;
    static final byte CMD_NOVAX_JOB_PICKUP = (byte)0x90;

    /**
     * Given in decimal; 100 is 0x64, a value no other code in this class uses.
     */
    static final byte CMD_DEBUG = 100;



    public byte sourceID = 0;
    public byte destinationID = 0;
    public byte command = 0;
    /**
     * Starts as an empty array, so toString on a new packet prints a length of 0 and empty
     * brackets instead of failing.
     */
    public byte[] data = new byte[0];
    /**
     * Held as an int, but toString prints only its low sixteen bits.
     */
    public int crc = 0;

    /**
     * The output lists source, destination and command through Functions.HexString, then the
     * payload length, the payload bytes and the CRC.
     */
    public String toString () {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append(Functions.HexString(sourceID, false));
        sb.append(",");
        sb.append(Functions.HexString(destinationID, false));
        sb.append(",");
        sb.append(Functions.HexString(command, false));
        sb.append(",");
        // The length is printed in decimal, not through HexString.
        sb.append(data.length);
        sb.append(",[");
        for (int i=0;i<data.length;i++) {
            if (i > 0) sb.append(",");
            // A byte is appended through StringBuilder.append(int), so payload bytes print as
            // signed decimals; for example, 0xFF prints as -1.
            sb.append(data[i]);
        }
        sb.append("],");
        // The high byte is written first, then the low byte; for example, crc 0x1234 passes 0x12
        // and then 0x34 to HexString, with no separator between them.
        sb.append(Functions.HexString((byte) (crc >> 8), false));
        sb.append(Functions.HexString((byte) (crc >> 0), false));
        sb.append('}');
        return sb.toString();
    }

}
