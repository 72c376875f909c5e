/*
 * Builds an acknowledgement packet whose single data byte echoes parentCommand, with both
 * panic-box flags set so it can travel either way.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_ACK extends BluetoothPacket {

    byte parentCommand = 0x00;


    public CMD_ACK(byte parentCommand){
        this.parentCommand = parentCommand;
        sendToPanicBoxAllowed = true;
        recieveFromPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_ACK;
        data = new byte[] {
                parentCommand
        };
    }

    public byte getParentCommand() {
        return parentCommand;
    }
}
