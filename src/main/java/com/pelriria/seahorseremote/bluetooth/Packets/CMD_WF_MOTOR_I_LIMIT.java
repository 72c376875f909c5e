/*
 * Builds an outgoing-only packet whose single-byte payload is the limit packed by
 * IntegerToDataLSBF_1Byte.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_MOTOR_I_LIMIT extends BluetoothPacket {

    public CMD_WF_MOTOR_I_LIMIT( int limit) {
        super();
        sendToPanicBoxAllowed=true;
        command = BluetoothPacket.CMD_WF_MOTOR_I_LIMIT;
        data= IntegerToDataLSBF_1Byte(limit);
    }
}
