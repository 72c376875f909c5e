/*
 * Decodes an incoming packet whose first two bytes hold a stall count; the getter decodes them
 * again on each call, so it reflects the current data.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_MOTOR_STALL_COUNT extends BluetoothPacket {

    int stallCount;

    public CMD_WF_MOTOR_STALL_COUNT (byte[] data  ) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_MOTOR_STALL_COUNT;
        this.data =data;
        extraxtValuesFromData();

    }

    public int getStallCount() {
        extraxtValuesFromData();
        return stallCount;
    }

    private void extraxtValuesFromData() {
        stallCount=getIntFromByteArray_2Byte(data,0);
    }


}
