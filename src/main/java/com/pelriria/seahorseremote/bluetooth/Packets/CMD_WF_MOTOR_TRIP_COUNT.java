/*
 * Decodes an incoming packet whose first two bytes hold a trip count, read again by the getter on
 * each call rather than cached.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_MOTOR_TRIP_COUNT extends BluetoothPacket {

    int tripCount;

    public CMD_WF_MOTOR_TRIP_COUNT (byte[] data  ) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_MOTOR_TRIP_COUNT;
        this.data =data;
        extraxtValuesFromData();

    }

    public int getTripCount() {
        extraxtValuesFromData();
        return tripCount;
    }

    private void extraxtValuesFromData() {
        tripCount=getIntFromByteArray_2Byte(data,0);
    }


}
