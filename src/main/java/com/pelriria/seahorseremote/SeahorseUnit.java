package com.pelriria.seahorseremote;

import android.content.Context;
import android.content.Intent;

/**
 * This class holds the state of the Seahorse unit and broadcasts its updates.
 */
public class SeahorseUnit {

    /* The context used to send broadcasts */
    private Context context;

    /* The state and data variables */
    private float _heading, _servoAngle, _pitch, _roll;
    private int _rawMagX, _rawMagY, _rawMagZ;

    /* Timestamps */
    private long last_send_heading, last_send_servoAngle, last_send_pitch,last_send_roll;

    /* Status */
    public boolean continuousHeadingMode, continuousRawMagMode, motorRunning;

    /* Constants */
    public static final String ACTION_HEADING_RECEIVED = "Seahorse_HeadingReceived";
    public static final String ACTION_SERVOANGLE_RECEIVED = "Seahorse_ServoAngleReceived";
    public static final String ACTION_PITCH_RECEIVED = "Seahorse_PitchReceived";
    public static final String ACTION_ROLL_RECEIVED = "Seahorse_RollReceived";
    public static final String ACTION_RAWMAG_RECEIVED = "Seahorse_RawMagReceived";

    /**
     * This Constructor sets the default values to 0.
     * @param context The context, used to send events.
     */
    public SeahorseUnit (Context context) {
        _heading = 0f;
        _servoAngle = 0f;
        _pitch = 0f;
        _roll = 0f;
        _rawMagX = 0;
        _rawMagY = 0;
        _rawMagZ = 0;
        // Zero timestamps make the first call to each setter always broadcast, since the current
        // time is far past 100 ms.
        last_send_heading = 0;
        last_send_servoAngle = 0;
        last_send_pitch = 0;
        last_send_roll = 0;
        continuousHeadingMode = false;
        continuousRawMagMode = false;
        motorRunning = false;
        this.context = context;
    }

    /**
     * Returns the Seahorse's compass heading in degrees.
     */
    public float getHeading() {
        return _heading;
    }

    /**
     * Set the Seahorse's compass heading in degrees.
     * @param heading The new heading.
     * @return Returns success (true) or failure (false).
     */
    public boolean setHeading(float heading) {
        // Heading is accepted only in 0..360 inclusive. A rejected value is neither stored nor
        // broadcast. NaN passes both checks, because comparisons with NaN are false.
        if (heading < 0) return false;
        if (heading > 360) return false;

        // Broadcasts are limited to one per 100 ms per value. The value is stored either way, so
        // the getter returns the newest reading even when the broadcast is skipped.
        this._heading = heading;
        if (System.currentTimeMillis() > (last_send_heading + 100)) {
            context.sendBroadcast(new Intent(ACTION_HEADING_RECEIVED));
            last_send_heading = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Returns the Seahorse's servo angle in degrees.
     */
    public float getServoAngle() {
        return _servoAngle;
    }

    /**
     * Sets the Seahorse's servo angle in degrees.
     * @param angle The new servo angle.
     * @return Returns success (true) or failure (false).
     */
    public boolean setServoAngle(float angle) {
        // Servo angle, pitch and roll accept -360..360 inclusive, unlike heading's 0..360.
        if (angle < -360) return false;
        if (angle > 360) return false;

        this._servoAngle = angle;
        if (System.currentTimeMillis() > (last_send_servoAngle + 100)) {
            context.sendBroadcast(new Intent(ACTION_SERVOANGLE_RECEIVED));
            last_send_servoAngle = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Returns the Seahorse's compass pitch in degrees.
     */
    public float getPitch() {
        return _pitch;
    }

    /**
     * Set the Seahorse's compass pitch in degrees.
     * @param pitch The new pitch.
     * @return Returns success (true) or failure (false).
     */
    public boolean setPitch(float pitch) {
        if (pitch < -360) return false;
        if (pitch > 360) return false;

        this._pitch = pitch;
        if (System.currentTimeMillis() > (last_send_pitch + 100)) {
            context.sendBroadcast(new Intent(ACTION_PITCH_RECEIVED));
            last_send_pitch = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Returns the Seahorse's compass roll in degrees.
     */
    public float getRoll() {
        return _roll;
    }

    /**
     * Set the Seahorse's compass roll in degrees.
     * @param roll The new roll.
     * @return Returns success (true) or failure (false).
     */
    public boolean setRoll(float roll) {
        if (roll < -360) return false;
        if (roll > 360) return false;

        this._roll = roll;
        if (System.currentTimeMillis() > (last_send_roll + 100)) {
            context.sendBroadcast(new Intent(ACTION_ROLL_RECEIVED));
            last_send_roll = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Returns the Seahorse's raw X magnetometer value.
     */
    public int getRawMagX() {
        return _rawMagX;
    }

    /**
     * Returns the Seahorse's raw Y magnetometer value.
     */
    public int getRawMagY() {
        return _rawMagY;
    }

    /**
     * Returns the Seahorse's raw Z magnetometer value.
     */
    public int getRawMagZ() {
        return _rawMagZ;
    }

    /**
     * Set the Seahorse's raw magnetometer values.
     * @param x The new X axis value.
     * @param y The new Y axis value.
     * @param z The new Z axis value.
     * @return Returns success (true) or failure (false).
     */
    public boolean setRawMag(int x, int y, int z) {
        // Raw magnetometer values have no range check and no throttle. Every call stores all three
        // axes, broadcasts, and returns true.
        _rawMagX = x;
        _rawMagY = y;
        _rawMagZ = z;
        context.sendBroadcast(new Intent(ACTION_RAWMAG_RECEIVED));
        return true;
    }
}
