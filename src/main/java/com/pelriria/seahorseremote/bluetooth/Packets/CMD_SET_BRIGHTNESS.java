/*
 * Builds a one-byte brightness packet that keeps only the low 8 bits of brightness, so 300 (0x12C)
 * is sent as 44; only the send-side panic-box flag is set.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_SET_BRIGHTNESS extends BluetoothPacket {

    public CMD_SET_BRIGHTNESS(int brightness){
        sendToPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_SET_BRIGHTNESS;
        data = new byte[] {
                (byte) brightness
        };
    }
}
