/*
 * Builds an outgoing request with an empty payload, identified only by its command code.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_GET_NAV_HEADING extends BluetoothPacket {

    public CMD_WF_GET_NAV_HEADING() {
        super();
        sendToPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_GET_NAV_HEADING;
        data= new byte[]{};
    }
}
