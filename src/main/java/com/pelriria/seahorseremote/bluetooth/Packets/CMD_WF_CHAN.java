package com.pelriria.seahorseremote.bluetooth.Packets;

/**
 * Outgoing only. The channel is packed into two bytes by IntegerToDataLSBF_2Byte.
 */
public class CMD_WF_CHAN extends BluetoothPacket {

    public CMD_WF_CHAN( int channel) {
        super();
        sendToPanicBoxAllowed=true;
        command= (byte) 0x9B;
        data= IntegerToDataLSBF_2Byte(channel);
    }
}
