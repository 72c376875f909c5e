/*
 * Builds an outgoing packet carrying angle as two bytes; for example, 300 (0x012C) becomes {0x2C,
 * 0x01}, and any bits above the low sixteen are dropped.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_SET_NAV_HEADING extends BluetoothPacket {

    public CMD_WF_SET_NAV_HEADING(int angle) {
        super();
        sendToPanicBoxAllowed=true;
        command = BluetoothPacket.CMD_WF_SET_NAV_HEADING;
        // low byte first, then high byte
        data=new byte[]{ (byte) (angle),(byte) (angle >> 8) };
    }

}
