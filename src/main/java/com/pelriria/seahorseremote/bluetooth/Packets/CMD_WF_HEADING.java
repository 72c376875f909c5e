/*
 * Wraps an incoming packet and decodes heading, pitch, roll and servo angle from its payload as
 * floats. Every getter decodes the payload again before returning, so the values always reflect
 * the current data array.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

/**
 * Reply 0xA1 with four floats at offsets 0, 4, 8 and 12, which makes 16 bytes.
 */
public class CMD_WF_HEADING extends BluetoothPacket {

    float heading;
    float pitch;
    float roll;
    float servoAngle;

    public CMD_WF_HEADING(byte[] data) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_WF_HEADING;
        this.data= data;
        extraxtValuesFromData();
    }

    private void extraxtValuesFromData() {
        // A payload shorter than two bytes skips decoding, and the fields keep their earlier
        // values, which are 0.0f after construction.
        if (data.length < 2)
            return;
        this.heading= getSinglePrecisionFloatFromByteArray(this.data ,0);
        this.pitch= getSinglePrecisionFloatFromByteArray(this.data ,4);
        this.roll=getSinglePrecisionFloatFromByteArray(this.data ,8);
        this.servoAngle=getSinglePrecisionFloatFromByteArray(this.data ,12);
    }

    public float getHeading() {
        extraxtValuesFromData();
        return heading;
    }
    public float getPitch() {
        extraxtValuesFromData();
        return pitch;
    }
    public float getRoll() {
        extraxtValuesFromData();
        return roll;
    }
    public float getServoAngle() {
        extraxtValuesFromData();
        return servoAngle;
    }
}
