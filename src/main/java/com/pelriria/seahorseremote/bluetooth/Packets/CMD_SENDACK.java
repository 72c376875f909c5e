/*
 * Builds an empty-payload packet with code 0x10, the value CMD_POWER also uses, and with both
 * panic-box flags set.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_SENDACK extends BluetoothPacket {

    public CMD_SENDACK(){
        sendToPanicBoxAllowed = true;
        recieveFromPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_SENDACK;
        data = new byte[] {

        };
    }
}
