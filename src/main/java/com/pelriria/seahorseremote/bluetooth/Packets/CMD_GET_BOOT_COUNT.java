/*
 * Builds an empty-payload request carrying the CMD_GET_BOOT_COUNT code, with only the send-side
 * panic-box flag set.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_BOOT_COUNT extends BluetoothPacket {


    public CMD_GET_BOOT_COUNT(){
        sendToPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GET_BOOT_COUNT;
        data = new byte[] {

        };
    }
}
