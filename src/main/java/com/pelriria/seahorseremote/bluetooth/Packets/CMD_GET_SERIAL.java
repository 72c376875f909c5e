/*
 * Builds an empty-payload request carrying the shared 0x21 serial code, with only the send-side
 * panic-box flag set.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_SERIAL extends BluetoothPacket {

    public CMD_GET_SERIAL(){

        sendToPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GET_SERIAL;
        data = new byte[] {};
    }
}
