/*
 * Wraps a received payload and reads its first byte as an unsigned count from 0 to 255.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_GET_BOOT_COUNT_RESPONSE extends BluetoothPacket {

    int bootCount;


    public CMD_GET_BOOT_COUNT_RESPONSE(byte[] data){
        recieveFromPanicBoxAllowed = true;
        command = BluetoothPacket.CMD_GET_BOOT_COUNT_RESPONSE;
        this.data = data;
        extraxtValuesFromData();
    }

    /**
     * With an empty payload, bootCount keeps its default of 0. getName re-reads the payload on
     * every call before returning the count.
     */
    private void extraxtValuesFromData(){
        if(data.length < 1){
            return;
        }
        bootCount = BluetoothPacket.getIntFromByteArray_1Byte(data,0);
    }

    public int getName() {
        extraxtValuesFromData();
        return bootCount;
    }
}
