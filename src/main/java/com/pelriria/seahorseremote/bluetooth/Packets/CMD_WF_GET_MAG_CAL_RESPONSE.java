/*
 * Decodes an incoming calibration reply into six two-byte values: maximum X, Y and Z at offsets 0,
 * 2 and 4, then minimum X, Y and Z at offsets 6, 8 and 10. Each getter decodes again before
 * returning, so the result follows the current contents of data rather than a snapshot.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_GET_MAG_CAL_RESPONSE extends BluetoothPacket {

    int maxX;
    int maxY;
    int maxZ;

    int minX;
    int minY;
    int minZ;

    public CMD_WF_GET_MAG_CAL_RESPONSE(byte[] data) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_GET_MAG_CAL_RESPONSE;
        this.data= data;
        extraxtValuesFromData();
    }

    private void extraxtValuesFromData() {
        // With fewer than six bytes nothing is read, and the fields keep their previous values,
        // which are 0 right after construction.
        if (data.length < 6)
            return;
        maxX=getIntFromByteArray_2Byte(data,0);
        maxY=getIntFromByteArray_2Byte(data,2);
        maxZ=getIntFromByteArray_2Byte(data,4);

        minX=getIntFromByteArray_2Byte(data,6);
        minY=getIntFromByteArray_2Byte(data,8);
        minZ=getIntFromByteArray_2Byte(data,10);

    }

    public int getMaxXCalibration() {
        extraxtValuesFromData();
        return maxX;
    }
    public int getMaxYCalibration() {
        extraxtValuesFromData();
        return maxY;

    }
    public int getMaxZCalibration() {
        extraxtValuesFromData();
        return maxZ;

    }
    public int getMinXCalibration() {
        extraxtValuesFromData();
        return minX;

    }
    public int getMinYCalibration() {
        extraxtValuesFromData();
        return minY;

    }
    public int getMinZCalibration() {
        extraxtValuesFromData();
        return minZ;

    }

}
