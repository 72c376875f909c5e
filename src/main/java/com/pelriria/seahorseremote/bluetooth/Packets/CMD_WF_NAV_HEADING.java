/*
 * Decodes an incoming packet holding a heading as a two-byte integer at offset 0, and decodes it
 * again on each getHeading call.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_WF_NAV_HEADING extends BluetoothPacket {

    int heading;

    public CMD_WF_NAV_HEADING(byte[] data) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_NAV_HEADING;
        this.data=data;
        extraxtValuesFromData();

    }

    private void extraxtValuesFromData() {
        // With fewer than two bytes the read is skipped, and heading keeps its previous value, 0
        // after construction.
        if (data.length < 2)
            return;
        heading= getIntFromByteArray_2Byte(this.data ,0);

    }

    public int getHeading() {
        extraxtValuesFromData();
        return heading;
    }
}
