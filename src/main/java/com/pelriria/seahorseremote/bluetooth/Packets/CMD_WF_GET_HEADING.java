/*
 * Builds an outgoing packet with one payload byte: 1 when start is true, 0 otherwise.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_GET_HEADING extends BluetoothPacket {

    public CMD_WF_GET_HEADING(boolean start) {
        super();
        sendToPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_GET_HEADING;
        data= new byte[]{start == true ? (byte)1: (byte)0};
    }
}
