package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_MOTOR_I_LIMIT extends BluetoothPacket {

    /**
     * Outgoing only. The limit is packed into a single byte by IntegerToDataLSBF_1Byte.
     */
    public CMD_WF_MOTOR_I_LIMIT( int limit) {
        super();
        sendToPanicBoxAllowed=true;
        command= (byte) 0x9C;
        data= IntegerToDataLSBF_1Byte(limit);
    }
}
