package com.pelriria.seahorseremote.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.pelriria.seahorseremote.SeahorseUnit;
import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_GET_HEADING;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_GET_RAW_MAG;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.SeahorseUnitStandIn;

/** The protocol calls, made as a caller makes them, through a connection to the unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private SeahorseUnitStandIn unit;
    private SeahorseUnit seahorse;
    private BluetoothManager manager;

    @Before
    public void connect() {
        unit = SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 2);
        seahorse = new SeahorseUnit(context);
        manager = new BluetoothManager(context, seahorse);
        manager.setChannelNo(2);
        assertTrue(manager.getConnection().connect(context, new Date(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
    }

    @After
    public void tearDown() {
        manager.getConnection().disconnect(context, new Date());
        // removeAll also clears the static map of units, so a unit from one test cannot answer in
        // the next.
        SeahorseUnitStandIn.removeAll();
    }

    /**
     * Robolectric keeps every broadcast sent so far in the test, so later checks also see
     * broadcasts from earlier calls.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void headingAndMagnetometerReadingsReachTheUnitModel() {
        unit.heading = 271.5f;
        assertEquals(271.5, manager.getHeading(), 0);
        assertEquals(271.5f, seahorse.getHeading(), 0);
        assertTrue(broadcasts().contains(SeahorseUnit.ACTION_HEADING_RECEIVED));

        assertTrue(manager.getRawMag());
        assertEquals(310, seahorse.getRawMagX());
        assertEquals(1020, seahorse.getRawMagY());
        assertEquals(65000, seahorse.getRawMagZ());
        assertTrue(broadcasts().contains(SeahorseUnit.ACTION_RAWMAG_RECEIVED));

        assertTrue(manager.getHeadingContinuous());
        assertTrue(seahorse.continuousHeadingMode);
        assertTrue(manager.getRawMagContinuous(true));
        assertTrue(seahorse.continuousRawMagMode);
        assertTrue(unit.continuousHeading && unit.continuousRawMag);
        assertFalse(manager.connectionBusy);
    }

    @Test
    public void navHeadingIsSetAndReadBack() {
        assertTrue(manager.setNavHeading());
        assertEquals(165, unit.navHeading);
        assertEquals(165, manager.getNavHeading());
        // The status reply sets bit 0x10 of its first byte once a nav heading has been stored,
        // which isNavSet reads.
        assertTrue(manager.loadStatus());
        assertTrue(manager.isNavSet());
    }

    @Test
    public void aChangedChannelAnswersOnlyOnceTheManagerUsesIt() {
        assertTrue(manager.changeChannel(5));
        assertEquals(5, unit.channel);
        assertFalse(manager.loadStatus());
        manager.setChannelNo(5);
        assertTrue(manager.loadStatus());
    }

    @Test
    public void packetsReceivedOutsideARequestUpdateTheUnitModel() {
        unit.heading = 45f;
        unit.pitch = -3.5f;
        unit.roll = 7.25f;
        unit.servoAngle = -20f;
        BluetoothConnection connection = manager.getConnection();
        // The request goes straight through the connection, and the reply is handed to
        // processReceivedBluetoothPacket, as a packet arriving outside a request would be.
        connection.send(new CMD_WF_GET_HEADING(false), context, manager.getNextSeq(), 2);
        manager.processReceivedBluetoothPacket(connection.receive(1000, context));
        assertEquals(45f, seahorse.getHeading(), 0);
        assertEquals(-3.5f, seahorse.getPitch(), 0);
        assertEquals(7.25f, seahorse.getRoll(), 0);
        assertEquals(-20f, seahorse.getServoAngle(), 0);

        unit.rawMagX = 1;
        connection.send(new CMD_WF_GET_RAW_MAG(false, false), context, manager.getNextSeq(), 2);
        BluetoothPacket magPacket = connection.receive(1000, context);
        assertEquals(BluetoothPacket.CMD_WF_RAW_MAG, magPacket.getCommand());
        manager.processReceivedBluetoothPacket(magPacket);
        assertEquals(1, seahorse.getRawMagX());
    }
}
