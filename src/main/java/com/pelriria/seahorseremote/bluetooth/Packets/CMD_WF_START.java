package com.pelriria.seahorseremote.bluetooth.Packets;

/**
 * Send-only, with receiving turned off explicitly. parentCommand is never assigned here, so it
 * stays 0.
 */
public class CMD_WF_START extends BluetoothPacket {

    byte parentCommand=0;

    /**
     * savetoFlash is packed into two bytes by IntegerToDataLSBF_2Byte.
     */
    public CMD_WF_START( int savetoFlash) {
        super();
        sendToPanicBoxAllowed=true;
        recieveFromPanicBoxAllowed=false;
        command = BluetoothPacket.CMD_WF_START;
        data= IntegerToDataLSBF_2Byte(savetoFlash);
    }


    public byte getParentCommand() {
        return parentCommand;
    }
}
