/*
 * Drives the Bootloader and BluetoothConnection.doFirmwareUpgrade against a unit installed at
 * ADDRESS, then reads what reached its flash through unit.image(). Every test starts from
 * connect(), which opens a real BluetoothConnection to that unit, and tearDown removes every
 * installed unit so none carries into the next test. HEX input comes either from the app's raw
 * firmware resource or from withHex, which makes any raw resource read as given text. When
 * doBootload returns false, the reason is read back through getError.
 */
package com.pelriria.seahorseremote.Bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;

import com.pelriria.seahorseremote.bluetooth.BluetoothConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import standin.SeahorseUnitStandIn;

/** Firmware updates of the unit stand-in's flash, from the raw resource firmware. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderTest {
    /**
     * Shared by install and getRemoteDevice, so the connection reaches the unit that was
     * installed.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Activity activity;
    private SeahorseUnitStandIn unit;
    private BluetoothConnection connection;

    @Before
    public void connect() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The unit is named "Seahorse". The third argument is its channel, 0 here, as the channel
        // tests in ConnectActivityTest use it.
        unit = SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 0);
        connection = new BluetoothConnection();
        // connect returns false when no link opens, so every test begins with a live connection.
        assertTrue(connection.connect(activity, new Date(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
    }

    @After
    public void tearDown() {
        // Without this, units installed by one test would still answer in the next.
        SeahorseUnitStandIn.removeAll();
    }

    /** The app's resources, but for the raw resource, which reads as the given HEX text. */
    static Resources withHex(Resources real, String hex) {
        // Assets, metrics and configuration come from the real resources, so everything else
        // resolves as usual. Only openRawResource is replaced, whatever id is asked for, and each
        // call returns a fresh stream from the start of the text.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(hex.getBytes());
            }
        };
    }

    @Test
    public void firmwareUpgradeWritesTheHexFileIntoTheUnit() {
        // doFirmwareUpgrade runs the whole update from the raw firmware resource and returns true
        // on success.
        assertTrue(connection.doFirmwareUpgrade(activity, activity.getResources(), new Version(1, 6)));

        // The raw firmware yields 144 bytes counting up from 0x50, so byte 0 is 0x50 and byte 143
        // is 0xDF.
        byte[] expected = new byte[144];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (0x50 + i);
        }
        assertArrayEquals(expected, unit.image());
        // After the update, the connection ends disconnected and the progress dialog shown during
        // it is closed.
        assertEquals(BluetoothConnection.STATE_DISCONNECTED, connection.getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordsWithoutDataAndAStartPastZeroAreWritten() {
        // A segment record, data from address 0x10 (word 8), and a start record before the end.
        String hex = ":020000020000FC\n:0400100001020304E2\n:0400000500000010E7\n:00000001FF\n";
        Bootloader bootloader = new Bootloader();
        // A fresh Bootloader reads the HEX through withHex and writes over the connection that
        // connect() already opened.
        assertTrue(bootloader.doBootload(withHex(activity.getResources(), hex), connection, new ProgressDialog(activity), activity));
        // The four data bytes land at image index 8, half of HEX address 0x10. The eight bytes
        // before them read as -1 (0xFF).
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4}, unit.image());
    }

    @Test
    public void theBootloaderAnswersOnlyAfterTheReset() throws Exception {
        Bootloader bootloader = new Bootloader();
        // Before command 21 goes out, checkForBootloader gets no answer: it returns null and sets
        // the error text.
        assertNull(bootloader.checkForBootloader(connection, new Date(), activity));
        assertEquals("Bootloader not responding.", bootloader.getError());

        // send carries command byte 21 with no payload (null, length 0). After it, the same check
        // returns a version whose string form is v2.1.
        connection.send((byte) 21, null, 0, activity, new Date());
        assertEquals("v2.1", bootloader.checkForBootloader(connection, new Date(), activity).toString());
    }

    @Test
    public void failuresAreReportedThroughGetError() {
        ProgressDialog progress = new ProgressDialog(activity);
        Bootloader bootloader = new Bootloader();

        // With hardwareMajor 2, the load is refused with the version message.
        unit.hardwareMajor = 2;
        assertFalse(bootloader.doBootload(activity.getResources(), connection, progress, activity));
        assertTrue(bootloader.getError().contains("firmware version is invalid for this hardware"));
        // getError clears the message as it returns it, so a second call gives the empty string.
        assertEquals("", bootloader.getError());

        unit.hardwareMajor = 1;
        // The first record covers addresses 0 to 3, so the next is expected at 4. The second
        // starts at 8, and the load stops with both addresses in the message.
        String gap = ":0400000001020304F2\n:0400080005060708D6\n:00000001FF\n";
        assertFalse(bootloader.doBootload(withHex(activity.getResources(), gap), connection, progress, activity));
        assertEquals("Illegal address change (4 -> 8).", bootloader.getError());
        // Only the first record's bytes reach the unit before the gap stops the load.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, unit.image());

        // The link drops once the address is set, so the first data packet cannot go out.
        ProgressDialog dropping = new ProgressDialog(activity) {
            @Override
            public void setProgress(int value) {
                // Other progress values are dropped without calling the superclass, so this dialog
                // serves only as a hook into the load's progress.
                if (value == 10) unit.setOn(false);
            }
        };
        assertFalse(bootloader.doBootload(activity.getResources(), connection, dropping, activity));
        assertEquals("Could not send packet 0.", bootloader.getError());

        // With the connection closed, doBootload fails at its connection check before any HEX is
        // read.
        connection.disconnect(activity, new Date());
        assertFalse(bootloader.doBootload(activity.getResources(), connection, progress, activity));
        assertEquals("Bluetooth is not connected.", bootloader.getError());
    }
}
