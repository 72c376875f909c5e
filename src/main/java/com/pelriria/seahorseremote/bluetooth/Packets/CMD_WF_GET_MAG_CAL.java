/*
 * Builds an outgoing request with an empty payload, so only the command code identifies it.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_GET_MAG_CAL extends BluetoothPacket {

    public CMD_WF_GET_MAG_CAL() {
        super();
        sendToPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_GET_MAG_CAL;
        data= new byte[]{};
    }
}
