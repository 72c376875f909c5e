/*
 * Builds an outgoing packet with two payload bytes, start then nav, each 1 or 0; for example,
 * start true and nav false gives {1, 0}.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_GET_RAW_MAG extends BluetoothPacket {

    public CMD_WF_GET_RAW_MAG(boolean start,boolean nav ) {
        super();
        sendToPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_GET_RAW_MAG;
        data= new byte[]{start == true? (byte)1:(byte)0 , nav == true? (byte)1:(byte)0};
    }
}
