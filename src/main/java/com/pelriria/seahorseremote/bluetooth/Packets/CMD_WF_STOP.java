/*
 * Builds an outgoing-only packet that sets no payload of its own; nothing assigns parentCommand,
 * so getParentCommand returns 0.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_STOP extends BluetoothPacket {

    byte parentCommand=0;

    public CMD_WF_STOP() {
        super();
        sendToPanicBoxAllowed=true;
        recieveFromPanicBoxAllowed=false;
        command = BluetoothPacket.CMD_WF_STOP;
    }

    public byte getParentCommand() {
        return parentCommand;
    }
}
