/*
 * Decodes hand-built byte arrays with the packet classes and checks the fields that come out. It
 * covers the frame's command, length and data, the bootloader frame, the status packet's bit
 * fields, and the little-endian values of the reading packets, including what too-short input
 * gives.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Field decoding of the unit's packets. */
public class PacketsTest {

    @Test
    public void framesDecodeToCommandAndDataOfTheGivenLength() {
        // The length byte 2 takes only 7 and 8 as data; the 9 and the two trailing bytes are left
        // out, so the length, not the array size, sets the data.
        BluetoothPacket packet = BluetoothPacket.decryptPacketBytes(new byte[]{'U', 'V', 0x24, 2, 7, 8, 9, 0x12, 0x34});
        assertEquals(0x24, packet.getCommand());
        assertArrayEquals(new byte[]{7, 8}, packet.getData());
        // A length of 0x80 (128) runs past the six bytes given, so decoding gives null.
        assertNull(BluetoothPacket.decryptPacketBytes(new byte[]{'U', 'V', 0x24, (byte) 0x80, 0, 0}));

        // The bootloader data is what lies between the first byte (the command) and the last byte:
        // here 2 and 1.
        BluetoothPacket boot = BluetoothPacket.decryptBootloaderPacketBytes(new byte[]{'Y', 2, 1, 0x55});
        assertEquals('Y', boot.getCommand());
        assertArrayEquals(new byte[]{2, 1}, boot.getData());
        assertNull(BluetoothPacket.decryptBootloaderPacketBytes(new byte[]{'Y'}));

        assertEquals(0x21, new CMD_ACK((byte) 0x21).getParentCommand());
    }

    @Test
    public void statusFlagsNavModeAndHeading() {
        // The last two bytes are the heading, low byte first: 0x02 + 0x01 * 256 = 258.
        CMD_STATUS status = new CMD_STATUS(new byte[]{(byte) 0xD1, 0x47, 0x02, 0x01});
        assertTrue(status.isMotorRunning());
        assertFalse(status.isCalibrated());
        assertTrue(status.isNavSet());
        assertTrue(status.isHeadingSent());
        assertTrue(status.isInDebugMode());
        assertEquals(3, status.getNavMode());
        assertTrue(status.isMagSend());
        assertTrue(status.isLEDLocked());
        assertFalse(status.isFilteredData());
        assertEquals(258, status.getHeading());

        // An empty array reads every flag as false instead of throwing.
        CMD_STATUS empty = new CMD_STATUS(new byte[0]);
        assertFalse(empty.isMotorRunning());
        // 12 is 0x0F kept to its bits 2 and 3 (0b1100), left in place rather than shifted down.
        assertEquals(12, BluetoothPacket.getIntFromBitsInByteArray(new byte[]{0x0F}, 0, 2, 2));
    }

    @Test
    public void readingsDecodeLittleEndian() {
        // Four little-endian floats of four bytes each, in the order heading, pitch, roll and
        // servo angle.
        byte[] floats = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(359.5f).putFloat(-1f).putFloat(2f).putFloat(-45f).array();
        CMD_WF_HEADING heading = new CMD_WF_HEADING(floats);
        assertEquals(359.5f, heading.getHeading(), 0);
        assertEquals(-1f, heading.getPitch(), 0);
        assertEquals(2f, heading.getRoll(), 0);
        assertEquals(-45f, heading.getServoAngle(), 0);
        // A one-byte array is too short for a float, and the heading reads as 0.
        assertEquals(0f, new CMD_WF_HEADING(new byte[1]).getHeading(), 0);

        // Pairs are low byte first and unsigned: FF FF gives 65535, and 34 12 gives 0x1234.
        CMD_WF_RAW_MAG mag = new CMD_WF_RAW_MAG(new byte[]{(byte) 0xFF, (byte) 0xFF, 0x34, 0x12, 1, 0});
        assertEquals(65535, mag.getXCalibration());
        assertEquals(0x1234, mag.getYCalibration());
        assertEquals(1, mag.getZCalibration());
        // Five bytes cannot hold all three values, and X reads as 0.
        assertEquals(0, new CMD_WF_RAW_MAG(new byte[5]).getXCalibration());

        // 0x2C + 0x01 * 256 = 300.
        assertEquals(300, new CMD_WF_NAV_HEADING(new byte[]{0x2C, 0x01}).getHeading());
        // Three bytes are too few for an int and give -1; 1, 2, 0, 0 gives 1 + 2 * 256 = 513.
        assertEquals(-1, BluetoothPacket.getIntFromByteArray(new byte[3], 0));
        assertEquals(513, BluetoothPacket.getIntFromByteArray(new byte[]{1, 2, 0, 0}, 0));
    }
}
