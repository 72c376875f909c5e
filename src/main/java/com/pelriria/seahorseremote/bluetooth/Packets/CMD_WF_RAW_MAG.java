/*
 * Decodes an incoming packet carrying three two-byte values for X, Y and Z at offsets 0, 2 and 4,
 * and decodes them again on every getter call.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_RAW_MAG extends BluetoothPacket {

    int calX;
    int calY;
    int calZ;

    public CMD_WF_RAW_MAG(byte[] data) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_RAW_MAG;
        this.data=data;
        extraxtValuesFromData();

    }

    private void extraxtValuesFromData() {
        // A payload under six bytes leaves all three fields at their previous values, 0 after
        // construction.
        if (data.length < 6)
            return;
        calX= getIntFromByteArray_2Byte(this.data,0);
        calY= getIntFromByteArray_2Byte(this.data,2);
        calZ= getIntFromByteArray_2Byte(this.data,4);
    }

    public int getXCalibration() {
        extraxtValuesFromData();
        return calX;

    }
    public int getYCalibration() {
        extraxtValuesFromData();
        return calY;

    }
    public int getZCalibration() {
        extraxtValuesFromData();
        return calZ;

    }

}
