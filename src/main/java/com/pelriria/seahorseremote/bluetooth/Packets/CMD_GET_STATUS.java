/*
 * Builds an empty-payload status request using CMD_GETSTATUS (0x20); loadStatus waits for the
 * separate CMD_STATUS (0x24) reply code.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_STATUS extends BluetoothPacket {


    public CMD_GET_STATUS(){
        sendToPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GETSTATUS;
        data = new byte[] {

        };
    }
}
