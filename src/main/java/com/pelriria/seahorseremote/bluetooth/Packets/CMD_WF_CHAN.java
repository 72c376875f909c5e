/*
 * Builds an outgoing-only packet whose payload is the channel number packed by
 * IntegerToDataLSBF_2Byte.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_CHAN extends BluetoothPacket {

    public CMD_WF_CHAN( int channel) {
        super();
        sendToPanicBoxAllowed=true;
        command = BluetoothPacket.CMD_WF_CHAN;
        data= IntegerToDataLSBF_2Byte(channel);
    }
}
