/*
 * Builds an outgoing-only packet whose payload is the run time in seconds; nothing assigns
 * parentCommand, so getParentCommand returns 0.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_START extends BluetoothPacket {

    byte parentCommand=0;

    /**
     * runSeconds is packed into two bytes by IntegerToDataLSBF_2Byte.
     */
    public CMD_WF_START( int runSeconds) {
        super();
        sendToPanicBoxAllowed=true;
        // Set to false explicitly, so this packet is marked as send-only.
        recieveFromPanicBoxAllowed=false;
        command = BluetoothPacket.CMD_WF_START;
        data= IntegerToDataLSBF_2Byte(runSeconds);
    }


    public byte getParentCommand() {
        return parentCommand;
    }
}
