/*
 * Wraps a received payload and reads a name from its first 10 bytes.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_NAME_RESPONSE extends BluetoothPacket {

    String name;


    public CMD_GET_NAME_RESPONSE(byte[] data){
        recieveFromPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GET_NAME_RESPONSE;
        this.data = data;
        extraxtValuesFromData();
    }

    /**
     * A payload shorter than 10 bytes leaves name null; otherwise reading stops early at a 0 or
     * 0xFF byte.
     */
    private void extraxtValuesFromData(){
        if(data.length < 10){
            return;
        }
        name = BluetoothPacket.getStringFromByteArray(data,0,10);
    }

    public String getName() {
        extraxtValuesFromData();
        return name;
    }
}
