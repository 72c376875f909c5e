/*
 * Runs each command to the unit as one blocking request/reply exchange through a single
 * BluetoothConnection and caches what comes back in the shared SeahorseUnit. The isMotorRunning
 * and isContinuousHeadingMode getters read from that unit, while the LED-lock and nav-set flags
 * are kept on this object. Every exchange method takes a fresh sequence number from getNextSeq and
 * stamps the stored channelNo on the request. Failures come back as -1 or false rather than as
 * exceptions. processReceivedBluetoothPacket applies a heading or raw-magnetometer packet handed
 * to it to the same SeahorseUnit. Separately, the class keeps an estimate of server time from one
 * registration point.
 */
package com.pelriria.seahorseremote.bluetooth;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.pelriria.seahorseremote.Functions;
import com.pelriria.seahorseremote.SeahorseUnit;
import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_GET_STATUS;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_STATUS;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_CHAN;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_GET_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_GET_NAV_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_GET_RAW_MAG;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_NAV_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_RAW_MAG;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_SET_NAV_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_START;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_STOP;

import java.util.ArrayList;
import java.util.Date;

/**
 * Serializes request/reply exchanges with the unit over one BluetoothConnection. Each command
 * holds this object's lock, so the exchanges of two threads never interleave, and waits for
 * connectionBusy to clear, then sets it. It sends one packet with the next sequence
 * number and the current channel, waits up to 5000 ms for one reply type, and clears the flag
 * before returning.
 */
public class BluetoothManager {

    /**
     * Next outgoing sequence number; it starts at 1 and getNextSeq post-increments it, so the
     * first packet carries 1 and the second carries 2.
     */
    private int TxSeqNo = 1;
    private int RxSeqNo = 0;
    /**
     * Channel stamped on every outgoing packet; it is -1 until setChannelNo is called, and
     * changeChannel does not update it.
     */
    private int channelNo = -1;
    public ArrayList<BluetoothPacket> unproccessedPackets = new ArrayList<BluetoothPacket>();
    /**
     * Cross-call busy flag polled by waitForBluetoothConnection; each exchange sets it before
     * sending and clears it on every return path. It is public, so code outside this class can
     * also read or set it.
     */
    public boolean connectionBusy = false;


    /**
     * elapsedRealtime reading taken when serverRegistrationTime was last set; getServerTime
     * measures from here with this monotonic clock, so changes to the device wall clock don't
     * shift its result.
     */
    private long registrationMilliseconds = SystemClock.elapsedRealtime();
    private Date serverRegistrationTime = new Date();


    /**
     * Both flags are refreshed only by loadStatus.
     */
    private boolean isLedLocked;
    private boolean isNavSet;

    private BluetoothConnection btConnection;
    Context context;
    SeahorseUnit connectedSeahorse;

    public BluetoothManager(Context context, SeahorseUnit connectedSeahorse) {
        this.context = context;
        this.connectedSeahorse = connectedSeahorse;
        btConnection = new BluetoothConnection();

    }

    public BluetoothConnection getConnection() {
        return btConnection;
    }

    /**
     * Polls connectionBusy every 100 ms and returns false once the wait passes 5 s, true as soon
     * as the flag is clear. An interrupt is printed and the loop keeps waiting.
     */
    public boolean waitForBluetoothConnection() {
        long startTime = System.nanoTime();

        while (connectionBusy == true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The nanosecond difference divided by 1000 is microseconds, so 5,000,000 here is 5
            // seconds.
            if ((System.nanoTime() - startTime) / 1000 > 5000000) {
                Functions.Log(context, "Wait for bluetooth busy flag timed out.");
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the monotonic time elapsed since setServerTime to the registered server time; e.g.
     * registered at server time T when elapsedRealtime was 10,000, a call at 12,500 returns T plus
     * 2500 ms.
     */
    public Date getServerTime() {
        return new Date(serverRegistrationTime.getTime() + SystemClock.elapsedRealtime() - registrationMilliseconds);
    }

    /**
     * The elapsedRealtime reading taken here becomes the base for every later getServerTime.
     */
    public void setServerTime(Date serverRegistrationTime) {
        this.serverRegistrationTime = serverRegistrationTime;
        registrationMilliseconds = SystemClock.elapsedRealtime();
    }


    public int getNextSeq() {
        return TxSeqNo++;
    }

    public void setRxSeq(int rxSeqNo) {
        this.RxSeqNo = rxSeqNo;
    }


    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }

    public int getChannelNo() {
        return channelNo;
    }

    /**
     * One-shot heading request: the heading from a CMD_WF_HEADING reply is cached in
     * connectedSeahorse and returned, and -1 comes back if the wait, the send or the reply fails.
     */
    public synchronized double getHeading() {

        //create packet
        CMD_WF_GET_HEADING headingPacket = new CMD_WF_GET_HEADING(false);

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            connectionBusy = true;
            // A failed send clears the flag and returns at once, without waiting for a reply.
            if (!(btConnection.send(headingPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return -1;
            }


            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_WF_HEADING);

            if (result != null) {
                CMD_WF_HEADING response = new CMD_WF_HEADING(result.getData());
                // A reply carrying another command falls through to the -1 return.
                if (result.getCommand() == BluetoothPacket.CMD_WF_HEADING) {
                    connectionBusy = false;
                    connectedSeahorse.setHeading(response.getHeading());
                    return response.getHeading();
                }
            }
        }
        // Reached on a busy-wait timeout, no reply, or a reply with the wrong command; clearing
        // the flag here covers all three.
        connectionBusy = false;
        return -1;
    }

    /**
     * Same exchange as getHeading but with the continuous flag set in the request; the reply's
     * values are not read, and a matching reply only sets continuousHeadingMode in
     * connectedSeahorse.
     */
    public synchronized boolean getHeadingContinuous(){
        //create packet
        CMD_WF_GET_HEADING headingPacket = new CMD_WF_GET_HEADING(true);

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            connectionBusy = true;
            if (!(btConnection.send(headingPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return false;
            }


            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_WF_HEADING);

            if (result != null) {
                if (result.getCommand() == BluetoothPacket.CMD_WF_HEADING) {
                    connectedSeahorse.continuousHeadingMode = true;
                    connectionBusy = false;
                    return true;
                }
            }
        }
        connectionBusy = false;
        return false;


    }

    /**
     * One-shot raw magnetometer read: the X, Y and Z values from a CMD_WF_RAW_MAG reply go into
     * connectedSeahorse, and the return value only reports success.
     */
    public synchronized boolean getRawMag(){
        //create packet
        CMD_WF_GET_RAW_MAG magPacket = new CMD_WF_GET_RAW_MAG(false,false);

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            connectionBusy = true;
            if (!(btConnection.send(magPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return false;
            }


            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_WF_RAW_MAG);

            if (result != null) {
                CMD_WF_RAW_MAG response = new CMD_WF_RAW_MAG(result.getData());
                if (result.getCommand() == BluetoothPacket.CMD_WF_RAW_MAG) {
                    connectionBusy = false;
                    connectedSeahorse.setRawMag(response.getXCalibration(),response.getYCalibration(),response.getZCalibration());
                    return true;
                }
            }
        }
        connectionBusy = false;
        return false;
    }

    /**
     * Requests continuous raw magnetometer output with saveMagToSD carried in the request; a
     * matching reply sets continuousRawMagMode without reading its values.
     */
    public synchronized boolean getRawMagContinuous(boolean saveMagToSD){
        //create packet
        CMD_WF_GET_RAW_MAG magPacket = new CMD_WF_GET_RAW_MAG(true,saveMagToSD);

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {


            connectionBusy = true;
            if (!(btConnection.send(magPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return false;
            }


            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_WF_RAW_MAG);

            if (result != null) {
                if (result.getCommand() == BluetoothPacket.CMD_WF_RAW_MAG) {
                    connectedSeahorse.continuousRawMagMode = true;
                    connectionBusy = false;
                    return true;
                }
            }
        }
        connectionBusy = false;
        return false;
    }

    //Nav functions

    public synchronized boolean setNavHeading(){

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            // Succeeds only on a CMD_ACK reply; isNavSet is not changed here, so it reflects the
            // unit only after the next loadStatus.
            connectionBusy = true;
            int tolerance = 165;
            CMD_WF_SET_NAV_HEADING navSetPacket = new CMD_WF_SET_NAV_HEADING(tolerance);

            if (!(btConnection.send(navSetPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return false;
            }

            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_ACK);

            if (result != null) {
                if (result.getCommand() == BluetoothPacket.CMD_ACK) {
                    connectionBusy = false;
                    return true;
                }
            }
        }

        connectionBusy = false;
        return false;
    }

    /**
     * Returns the heading parsed from whatever non-null reply receive gives for the
     * CMD_WF_NAV_HEADING request, or -1; the value is not cached in connectedSeahorse.
     */
    public synchronized int getNavHeading(){

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            connectionBusy = true;
            CMD_WF_GET_NAV_HEADING navGetPacket = new CMD_WF_GET_NAV_HEADING();

            if (!(btConnection.send(navGetPacket, context, getNextSeq(), getChannelNo()))) {
                connectionBusy = false;
                return -1;
            }

            BluetoothPacket result;
            result = btConnection.receive(5000, BluetoothPacket.CMD_WF_NAV_HEADING);

            if (result != null) {
                CMD_WF_NAV_HEADING response = new CMD_WF_NAV_HEADING(result.getData());
                connectionBusy = false;
                return response.getHeading();
            }
        }

        connectionBusy = false;
        return -1;
    }

     public boolean isNavSet(){
        return isNavSet;
     }



    public boolean isMotorRunning() {
        return connectedSeahorse.motorRunning;
    }

    public boolean isContinuousHeadingMode() {
        return connectedSeahorse.continuousHeadingMode;
    }

    public boolean isLedLocked() {
        return isLedLocked;
    }


    /**
     * Refreshes cached state from one CMD_STATUS reply: motor running and continuous-heading mode
     * go into connectedSeahorse, LED lock and nav-set into this object. When it returns false,
     * none of these fields are changed.
     */
    public synchronized boolean loadStatus() {

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {


            connectionBusy = true;
            CMD_GET_STATUS statusPacket = new CMD_GET_STATUS();
            if (btConnection.send(statusPacket, context, getNextSeq(), getChannelNo())) {
                BluetoothPacket result = btConnection.receive(5000, BluetoothPacket.CMD_STATUS);
                if (result != null) {
                    if (result.getCommand() == BluetoothPacket.CMD_STATUS) {
                        CMD_STATUS response = new CMD_STATUS(result.getData());
                        connectedSeahorse.motorRunning = response.isMotorRunning();
                        connectedSeahorse.continuousHeadingMode = response.isHeadingSent();
                        isLedLocked = response.isLEDLocked();
                        isNavSet = response.isNavSet();

                        connectionBusy = false;
                        return true;
                    }
                }
            }
        }
        connectionBusy = false;
        return false;
    }

    /**
     * runSeconds goes into the start request. True only on an ACK within 5 s. The numbered log lines
     * mark how far the exchange got.
     */
    public synchronized boolean startMotor(int runSeconds) {

        //wait for existing bluetooth call to finish
        Log.d("BT_CONNECT","starting motor...");
        if (waitForBluetoothConnection()) {
            Log.d("BT_CONNECT","starting motor 1");

            connectionBusy = true;

            CMD_WF_START startPacket = new CMD_WF_START(runSeconds);
            if (btConnection.send(startPacket, context, getNextSeq(), getChannelNo())) {
                BluetoothPacket result = btConnection.receive(5000, BluetoothPacket.CMD_ACK);
                if (result != null) {
                    Log.d("BT_CONNECT","starting motor 2 ");

                    if (result != null && result.getCommand() == BluetoothPacket.CMD_ACK) {
                        Log.d("BT_CONNECT","starting motor 3 ");
                        connectionBusy = false;
                        return true;
                    }
                    // Logs the command byte of a reply that was not an ACK.
                    Log.d("BT_CONNECT","starting motor 4 ->" + (result != null ? result.getCommand(): "Null"));
                }
            }
        }
        connectionBusy = false;
        return false;
    }

    /**
     * Sends a stop request; true only when the reply is a CMD_ACK.
     */
    public synchronized boolean stopMotor() {
        if (waitForBluetoothConnection()) {

            connectionBusy = true;

            CMD_WF_STOP stopPacket = new CMD_WF_STOP();
            if (btConnection.send(stopPacket, context, getNextSeq(), getChannelNo())) {
                BluetoothPacket result = btConnection.receive(5000, BluetoothPacket.CMD_ACK);
                if (result != null) {
                    if (result.getCommand() == BluetoothPacket.CMD_ACK) {
                        connectionBusy = false;
                        return true;
                    }
                }
            }
        }
        connectionBusy = false;
        return false;
    }

    /**
     * Asks the unit to switch to channelNo while sending on the currently stored channel. Any
     * non-null reply counts as success, and the stored channel stays the same, so later packets
     * carry the old number until setChannelNo is called.
     */
    public synchronized boolean changeChannel(int channelNo){

        //wait for existing bluetooth call to finish
        if (waitForBluetoothConnection()) {

            connectionBusy = true;

            CMD_WF_CHAN channelPacket = new CMD_WF_CHAN(channelNo);
            if (btConnection.send(channelPacket, context, getNextSeq(), getChannelNo())) {
                if (btConnection.receive(5000, BluetoothPacket.CMD_ACK) != null) {
                    connectionBusy = false;
                    return true;
                }
            }

        }
        connectionBusy = false;
        return false;
    }


    /**
     * Applies one packet to connectedSeahorse by its command: a heading packet sets heading, servo
     * angle, pitch and roll, and a raw magnetometer packet sets X, Y and Z. Every other command is
     * ignored. Unlike the exchange methods, it is not synchronized and does not touch
     * connectionBusy.
     */
    public void processReceivedBluetoothPacket(BluetoothPacket unproccessedPacket) {

        CMD_WF_HEADING headingPacket;
        CMD_WF_RAW_MAG magPacket;

        switch (unproccessedPacket.getCommand()) {


            case BluetoothPacket.CMD_WF_HEADING:
                headingPacket = new CMD_WF_HEADING(unproccessedPacket.getData());
                connectedSeahorse.setHeading(headingPacket.getHeading());
                //todo move to a new method?
                connectedSeahorse.setServoAngle(headingPacket.getServoAngle());
                connectedSeahorse.setPitch(headingPacket.getPitch());
                connectedSeahorse.setRoll(headingPacket.getRoll());
                break;

            case BluetoothPacket.CMD_WF_RAW_MAG:
                magPacket = new CMD_WF_RAW_MAG(unproccessedPacket.getData());
                connectedSeahorse.setRawMag(magPacket.getXCalibration(), magPacket.getYCalibration(), magPacket.getZCalibration());
                break;

        }

    }


}
