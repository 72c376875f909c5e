/*
 * Decodes an incoming status packet: the constructor stores the raw payload and unpacks it at once
 * into flag fields, a navigation mode and a heading. Bytes 0 and 1 are bit fields, and the heading
 * follows from offset 2. Unlike the other reply packets here, the getters never re-read data, so
 * every value is fixed at construction.
 */
package com.pelriria.seahorseremote.bluetooth.Packets;

public class CMD_STATUS extends BluetoothPacket {

    /**
     * Initial values only; each field below is overwritten by extraxtValuesFromData during
     * construction.
     */
    private boolean motor_running=false;
    private boolean calibration=false;
    private boolean acc_test=false;
    private boolean mag_test=false;

    private boolean nav_set=false;
    private boolean motor_i_tripped=false;
    private boolean heading_sent=false;
    private boolean debug_mode=false;


    /**
     * An int rather than a flag because it comes from getIntFromBitsInByteArray on byte 1.
     */
    private int nav_mode=0;
    private boolean mag_send=false;
    private boolean acc_send=false;
    private boolean angles_send=false;

    private boolean nmea_send=false;
    private boolean led_locked=false;
    private boolean filter_data=false;

    private int heading=0;


    /**
     * The payload must be stored before extraxtValuesFromData runs, because that method reads
     * this.data.
     */
    public CMD_STATUS ( byte[] data  ) {
        super();
        recieveFromPanicBoxAllowed =true;
        command = BluetoothPacket.CMD_STATUS;
        this.data =data;
        extraxtValuesFromData();

    }


    /**
     * Byte 0 packs eight flags, from mask 0x1 for motor_running up to 0x80 for debug_mode; in byte
     * 1 the six flags use masks 0x4 to 0x80, so its two lowest bits are not read as flags.
     */
    private void extraxtValuesFromData() {
        //0
        motor_running=getBooleanFromBitinByteArray(data, 0, 0x1,false);
        calibration=getBooleanFromBitinByteArray(data,0, 0x2,false);
        acc_test= getBooleanFromBitinByteArray(data, 0, 0x4,false);
        mag_test=getBooleanFromBitinByteArray( data, 0, 0x8,false);
        nav_set=getBooleanFromBitinByteArray( data, 0, 0x10,false);
        motor_i_tripped=getBooleanFromBitinByteArray( data, 0, 0x20,false);
        heading_sent=getBooleanFromBitinByteArray( data, 0, 0x40,false);
        debug_mode=getBooleanFromBitinByteArray( data, 0, 0x80,false);

        //1
        nav_mode= getIntFromBitsInByteArray( data , 1, 0x00, 0x02);
        mag_send= getBooleanFromBitinByteArray( data, 1, 0x4,false);
        acc_send= getBooleanFromBitinByteArray( data, 1, 0x8,false);
        angles_send=getBooleanFromBitinByteArray( data, 1, 0x10,false);
        nmea_send= getBooleanFromBitinByteArray( data, 1, 0x20,false);
        led_locked= getBooleanFromBitinByteArray( data, 1, 0x40,false);
        filter_data= getBooleanFromBitinByteArray( data, 1, 0x80,false);

        // The heading is read from offset 2, so a full status payload is at least four bytes long.
        heading=    getIntFromByteArray_2Byte( data, 2);



    }

    public int getHeading() {
        return heading;
    }
    public int getNavMode() {
        return nav_mode;
    }

    public boolean isMotorRunning() {
        return motor_running;
    }
    public boolean isCalibrated() {
        return calibration;
    }
    public boolean isInACCTestMode() {
        return acc_test;
    }
    public boolean isInMagTestMode() {
        return mag_test;
    }
    public boolean isNavSet() {
        return nav_set;
    }
    public boolean isMotorITripped() {
        return  motor_i_tripped;
    }

    public boolean isHeadingSent() {
        return heading_sent;
    }
    public boolean isInDebugMode() {
        return debug_mode;
    }
    public boolean isMagSend() {
        return mag_send;
    }
    public boolean isAccSend() {
        return acc_send;
    }
    public boolean isAnglesSend() {
        return angles_send;
    }
    public boolean isNMEASend() {
        return nmea_send;
    }
    public boolean isLEDLocked() {
        return led_locked;
    }
    public boolean isFilteredData() {
        return filter_data;
    }


}
