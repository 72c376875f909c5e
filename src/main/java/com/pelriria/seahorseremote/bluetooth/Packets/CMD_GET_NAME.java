/*
 * Builds an empty-payload request carrying the CMD_GET_NAME code, with only the send-side
 * panic-box flag set.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_NAME extends BluetoothPacket {


    public CMD_GET_NAME(){
        sendToPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GET_NAME;
        data = new byte[] {

        };
    }
}
