/*
 * Holds one framed message made of source and destination IDs, a command code, a data payload and
 * a CRC, along with the table of command codes and static helpers that turn payload bytes into
 * ints, bits, strings and floats and back. Received bytes become a packet through
 * decryptPacketBytes or decryptBootloaderPacketBytes, while subclasses fill command and data
 * directly in their constructors. Multi-byte numbers are little-endian throughout: the readers
 * take the lowest byte first and the IntegerToDataLSBF writers emit it first, so a value written
 * by one reads back through the matching reader.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BluetoothPacket {

    /**
     * Upper bound on the data length the decoders accept.
     */
    private static final int MAX_BYTES = 240;

    byte sourceID = (byte)0;
    byte destinationID = (byte)0;
    byte command = (byte) 0;
    byte[] data = new byte[0];
    int crc =  0;

    /**
     * Set by subclasses per command; both default to false and neither is read in this class.
     */
    boolean sendToPanicBoxAllowed = false;
    boolean recieveFromPanicBoxAllowed =false;

    /**
     * Some codes share a value: CMD_POWER and CMD_SENDACK are both 0x10, and CMD_GETSERIAL and
     * CMD_GET_SERIAL are both 0x21, so a received byte can't tell them apart.
     */
    public static final byte CMD_POWER = 0x10;
	public static final byte CMD_SENDACK = 0x10;
	public static final byte CMD_GETSTATUS = 0x20;
	public static final byte CMD_GETSERIAL = 0x21;
	public static final byte CMD_GET_SERIAL = 0x21;

    public static final byte CMD_RESET = 0x15;
	public static final byte CMD_BOOTLOAD = 0x16;
	public static final byte CMD_SERIAL_RESPONSE = 0x22;
	public static final byte CMD_SET_SERIAL = 0x23;
	public static final byte CMD_SET_BRIGHTNESS = 0x42;
	public static final byte CMD_SET_TESTPANIC = 0x48;
	public static final byte CMD_GET_NAME = 0x43;
	public static final byte CMD_GET_NAME_RESPONSE = 0x44;
	public static final byte CMD_SET_NAME = 0x45;
	public static final byte CMD_GET_BOOT_COUNT = 0x46;
	public static final byte CMD_GET_BOOT_COUNT_RESPONSE = 0x47;

    public static final byte CMD_FIRMWARE_VERSION = 0x56;
    public static final byte CMD_FIRMWARE_VERSION_RESPONSE = 0x57;

    public static final byte CMD_GET_HW_VERSION = 0x76;
	public static final byte CMD_HW_VERSION_RESPONSE = 0x77;

    public static final byte CMD_STATUS = 0x24;
	public static final byte CMD_NACK = 0x4E;
    public static final byte CMD_DEBUG = 0x64;
	public static final byte CMD_DISCONNECTING = 0x51;
	public static final byte CMD_PANIC = 0x50;
    public static final byte CMD_ACK = 0x41;

    /**
     * Codes at 0x80 and above need the byte cast and are negative as Java bytes, so compare them
     * with getCommand() as bytes, not against int literals such as 0xA1.
     */
    public static final byte CMD_WF_HEADING = (byte) 0xA1;
	public static final byte CMD_WF_GET_HEADING = (byte) 0xA0;
    public static final byte CMD_WF_GET_MAG_CAL_RESPONSE = (byte) 0xA5;
	public static final byte CMD_WF_GET_MAG_CAL = (byte) 0xA4;
	public static final byte CMD_WF_GET_NMEA_DATA = (byte) 0xB0;
	public static final byte CMD_WF_NMEA_DATA = (byte) 0xB1;

    public static final byte CMD_WF_GET_ANGLES = (byte) 0xB2;
	public static final byte CMD_WF_ANGLES = (byte) 0xB3;

    public static final byte CMD_WF_START = (byte) 0x99;
	public static final byte CMD_WF_STOP = (byte) 0x9A;
	public static final byte CMD_WF_MOTOR_STALL_COUNT = (byte)0x9E;
	public static final byte CMD_WF_MOTOR_TRIP_COUNT = (byte)0x9D;
	public static final byte CMD_WF_MOTOR_I_LIMIT = (byte)0x9C;
	public static final byte CMD_WF_START_MAG_CAL = (byte) 0x9F;
	public static final byte CMD_WF_CHAN = (byte) 0x9B;

    public static final byte CMD_WF_SET_NAV_HEADING = (byte) 0xC2;
	public static final byte CMD_WF_GET_NAV_HEADING = (byte) 0xC3;
	public static final byte CMD_WF_NAV_HEADING = (byte) 0xC4;

    public static final byte CMD_WF_RAW_ACC = (byte) 0xA7;
	public static final byte CMD_WF_GET_RAW_ACC = (byte) 0xA6;
	public static final byte CMD_WF_ACC_TEST = (byte) 0xBE;
	public static final byte CMD_WF_RAW_MAG = (byte) 0xA3;
	public static final byte CMD_WF_GET_RAW_MAG = (byte) 0xA2;
	public static final byte CMD_WF_MAG_TEST = (byte) 0xBD;

    public static final byte CMD_WF_SET_SERVO_SIGN = (byte) 0xBF;
	public static final byte CMD_WF_GET_SERVO_SIGN = (byte) 0xC0;
	public static final byte CMD_WF_SERVO_SIGN = (byte) 0xC1;

	public static final byte CMD_GET_SERVO_ANGLE = (byte) 0xB8;
	public static final byte CMD_SERVO_ANGLE = (byte) 0xB9;
	public static final byte CMD_SET_SERVO_ANGLE = (byte) 0xB7;

    public static final byte CMD_GET_SERVO_TRIM = (byte) 0xB5;
	public static final byte CMD_SERVO_TRIM = (byte) 0xB6;
	public static final byte CMD_SET_SERVO_TRIM = (byte) 0xB4;

	public static final byte CMD_GET_NAV_GAIN = (byte) 0xBC;
	public static final byte CMD_NAV_GAIN = (byte) 0xC5;
	public static final byte CMD_SET_NAV_GAIN = (byte) 0xBB;
	public static final byte CMD_SET_NAV = (byte) 0xBA;


    public byte getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public void setSourceID(byte sourceID ){
        this.sourceID = sourceID;
    }
    public byte getSourceID(){
        return sourceID;
    }

    public void setDestinationID(byte destinationID ){
        this.destinationID = destinationID;
    }
    public byte getDestinationID(){
        return destinationID;
    }

    /**
     * Returns this so that setCommand and setData can be chained.
     */
    public BluetoothPacket setCommand(byte command){
        this.command = command;
        return this;
    }

    /**
     * Keeps the passed array itself rather than a copy.
     */
    public BluetoothPacket setData(byte[] packetData){
        data = packetData;
        return this;
    }

    /**
     * Decodes the layout source, destination, command, length, then that many data bytes starting
     * at index 4, with the CRC in the last two bytes of the array. The length byte is signed, so
     * 0x80 or more comes out negative and the method returns null. The array must hold at least 4
     * + length bytes, or arraycopy throws.
     */
    public static BluetoothPacket decryptPacketBytes(byte[] packetBytes){
        BluetoothPacket output = new BluetoothPacket();

        output.setSourceID(packetBytes[0]);
        output.setDestinationID(packetBytes[1]);
        output.command = packetBytes[2];
        int dataLength = packetBytes[3];
        if ((dataLength < 0 ) || (dataLength >= MAX_BYTES)){
            return null;
        }
        output.data = new byte[dataLength];
        System.arraycopy(packetBytes,4,output.data,0,dataLength);
        output.crc = (packetBytes[packetBytes.length-2] *256) + packetBytes[packetBytes.length-1];
        return output;
    }

    /**
     * Bootloader framing has no IDs and no length byte: byte 0 is the command, the last byte is
     * the CRC and everything between is data, so a 6-byte array gives 4 data bytes. A one-byte
     * array yields length -1 and returns null, and an empty array throws on the first read.
     */
    public static BluetoothPacket decryptBootloaderPacketBytes(byte[] packetBytes){
        BluetoothPacket output = new BluetoothPacket();

        output.command = packetBytes[0];
        int dataLength = packetBytes.length - 2;
        if ((dataLength < 0 ) || (dataLength >= MAX_BYTES)){
            return null;
        }
        output.data = new byte[dataLength];
        System.arraycopy(packetBytes,1,output.data,0,dataLength);
        output.crc = packetBytes[packetBytes.length-1];
        return output;
    }

    /**
     * Reads four bytes little-endian; e.g. 10 27 00 00 at the offset gives 0x2710 = 10000. Masking
     * each byte with 0xFF stops sign extension. Returns -1 when fewer than four bytes remain, the
     * same result that four 0xFF bytes produce.
     */
    public static int getIntFromByteArray(byte[] packetBytes, int offsetInt){
        if (packetBytes.length < offsetInt +4){
            return -1;
        }
        return ((packetBytes[offsetInt+3] & 0xFF) << 24) +
                ((packetBytes[offsetInt+2] & 0xFF) << 16) +
                ((packetBytes[offsetInt+1] & 0xFF)<< 8) +
                (packetBytes[offsetInt +0] & 0xFF);
    }


    /**
     * Two-byte little-endian unsigned read in the range 0 to 65535; returns -1 when the array is
     * too short.
     */
    public static int getIntFromByteArray_2Byte(byte[] packetBytes, int offsetInt){
        if (packetBytes.length < offsetInt +2){
            return -1;
        }
        return ((packetBytes[offsetInt+1] & 0xFF)<< 8) +
                (packetBytes[offsetInt +0] & 0xFF);
    }

    /**
     * Three-byte little-endian unsigned read in the range 0 to 16,777,215; returns -1 when the
     * array is too short.
     */
    public static int getIntFromByteArray_3Byte(byte[] packetBytes, int offsetInt){
        if (packetBytes.length < offsetInt +3){
            return -1;
        }
        return ((packetBytes[offsetInt+2] & 0xFF) << 16) +
                ((packetBytes[offsetInt+1] & 0xFF)<< 8) +
                (packetBytes[offsetInt +0] & 0xFF);
    }

    /**
     * bitNo is a mask, not a bit index: pass 0x04 to test bit 2. defaultValue is returned only
     * when the offset is past the end of the array.
     */
    public static boolean getBooleanFromBitinByteArray(byte[] packetBytes, int offsetInt,int bitNo, boolean defaultValue){
        if (packetBytes.length < offsetInt +1){
            return defaultValue;
        }
        int outputNum = (packetBytes[offsetInt] & bitNo);
        if(outputNum > 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Adds the selected bits without shifting them down, so they keep their original positions:
     * start 2 and length 2 on byte 0x0C give 12, not 3. Returns 0 when the offset is past the end
     * of the array.
     */
    public static int getIntFromBitsInByteArray(byte[] packetBytes, int offsetInt, int startBitPos, int bitLength){
        if (packetBytes.length < offsetInt +1){
            return 0;
        }
        int outputNum = 0;

        for (int i = startBitPos;i < startBitPos+bitLength;i++){
            outputNum = outputNum + (packetBytes[offsetInt] & (int) (Math.pow(2, i)));
        }
        return outputNum;

    }

    public static int getIntFromByteArray_1Byte(byte[] packetBytes, int offsetInt){
        if (packetBytes.length < offsetInt +1){
            return -1;
        }
        return (packetBytes[offsetInt] & 0xFF);
    }

    /**
     * Turns each byte into one char; the range offsetInt to offsetInt+length must lie inside the
     * array, since nothing checks it.
     */
    public static String getStringFromByteArray(byte[] packetBytes,int offsetInt, int length){
        StringBuilder output = new StringBuilder();

        for (int i = offsetInt;i < offsetInt+length;i++){
            //stop at an unprogrammed byte (0xFF) or a null terminator
            if (packetBytes[i] == (byte)-1 || packetBytes[i] == 0){
                break;
            }
            output.append((char)packetBytes[i]);
        }

        return output.toString();
    }

    /**
     * Little-endian 4-byte encoding, the inverse of getIntFromByteArray: 10000 becomes 10 27 00
     * 00.
     */
    public static byte[] IntegerToDataLSBF(int i){
        return new byte[] {
                (byte)i,(byte)(i>>8),(byte)(i>>16),(byte)(i>>24)
        };
    }

    /**
     * Keeps only the low 16 bits: 70000 (0x11170) becomes 70 11, which reads back as 4464.
     */
    public static byte[] IntegerToDataLSBF_2Byte(int i){
        return new byte[] {
                (byte)i,(byte)(i>>8)
        };
    }

    /**
     * Keeps only the low 8 bits, so 300 becomes 0x2C.
     */
    public static byte[] IntegerToDataLSBF_1Byte(int i){
        return new byte[] {
                (byte)i
        };
    }

    /**
     * Decodes a little-endian IEEE 754 float; returns -1 when fewer than four bytes remain, which
     * a stored -1.0f also produces.
     */
    public static float getSinglePrecisionFloatFromByteArray(byte[] packetBytes,int offSet){
        if (packetBytes.length < offSet + 4){
            return -1;
        }
        byte[] result = {packetBytes[offSet],packetBytes[offSet+1],packetBytes[offSet+2],packetBytes[offSet+3]};
        ByteBuffer buf = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
        return buf.getFloat();
    }


}
