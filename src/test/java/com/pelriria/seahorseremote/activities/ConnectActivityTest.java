/*
 * Runs ConnectActivity over the real BluetoothService, bound through Host.serviceForBinding, with
 * a unit installed at ADDRESS. Each test may first save a unit address or a channel, then starts
 * the screen with launch(). It then waits on the main looper through Host.waitFor for the outcome:
 * the RemoteActivity intent, an error text, the scan popup or a dialog. tearDown closes the screen
 * before destroying the service and removing the installed units, so nothing carries into the next
 * test.
 */
package com.pelriria.seahorseremote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.Host;
import com.pelriria.seahorseremote.R;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.SeahorseUnitStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private ServiceController<BluetoothService> service;
    private ActivityController<ConnectActivity> screen;

    @After
    public void tearDown() {
        // The null checks let a test end before launch ran. The screen is closed before the
        // service it is bound to is destroyed.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        SeahorseUnitStandIn.removeAll();
    }

    private ConnectActivity launch() {
        // The service's binder must be registered before the activity is built, because setup runs
        // the activity through onResume and the screen binds during that span.
        service = Host.serviceForBinding();
        screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        return screen.get();
    }

    private String shown() {
        return Host.texts(screen.get().getWindow().getDecorView());
    }

    private Intent waitForRemoteScreen() {
        Intent[] next = new Intent[1];
        // The one-element array carries the polled intent out of the lambda. Waiting runs the main
        // looper for up to 15 seconds.
        Host.waitFor("the remote screen", 15000, () -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launchShowsTitleVersionAndConnectAndBindsTheService() {
        // Confirms the runner created App, which holds the sharedPref and defaultSharedPref the
        // tests write to.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ConnectActivity activity = launch();

        assertTrue(shown(), shown().contains("Seahorse Kontiki Remote"));
        assertTrue(shown(), shown().contains("Ver.1.6"));
        assertEquals("Connect", ((Button) activity.findViewById(R.id.button_connect)).getText().toString());
        // Exactly one bound connection shows that the screen bound BluetoothService once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void connectsToTheSavedUnitOnTheChannelFromSettings() {
        // The unit sits on channel 7 with its motor already running, and pref_channel "7" makes
        // the app use that channel.
        SeahorseUnitStandIn unit = SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 7);
        unit.motorRunning = true;
        App.defaultSharedPref.edit().putString("pref_channel", "7").apply();
        // A saved default address makes the screen connect on its own, with no click.
        App.sharedPref.edit().putString(App.KEY_DEFAULT_MAC, ADDRESS).apply();
        launch();

        assertEquals(RemoteActivity.class.getName(), waitForRemoteScreen().getComponent().getClassName());
        // Polled on channel 7, the unit reports a motor that no run asks for, and it is stopped.
        Host.waitFor("the unscheduled motor stopped", 10000, () -> !unit.motorRunning);
    }

    @Test
    public void aSavedUnitThatDoesNotAnswerShowsTheConnectionError() {
        // The unit is installed but off, so the automatic connect to the saved address fails.
        SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 0).setOn(false);
        App.sharedPref.edit().putString(App.KEY_DEFAULT_MAC, ADDRESS).apply();
        launch();

        Host.waitFor("the error", 10000, () -> shown().contains("Could not connect to Seahorse. Please try again."));
        // After the failure, the Connect button is visible again and no screen was started.
        assertEquals(android.view.View.VISIBLE, screen.get().findViewById(R.id.button_connect).getVisibility());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void scanListsNamedUnitsOnceAndConnectsToThePickedOne() {
        SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 0);
        ConnectActivity activity = launch();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Button connect = activity.findViewById(R.id.button_connect);

        // With the adapter off, a click only shows the warning and starts no discovery.
        shadowOf(adapter).setEnabled(false);
        connect.performClick();
        Host.waitFor("the warning", 5000, () -> shown().contains("Bluetooth is turned off."));
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        // A denied location permission is asked for once, and nothing is scanned.
        connect.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Handing a denial back to the screen must not ask again: the last request stays the same
        // object.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(adapter.isDiscovering());
        // The first activity started is the permission request itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        connect.performClick();
        // Once the permission is granted, the click starts discovery and the button reads Stop
        // scanning.
        Host.waitFor("the scan", 5000, () -> "Stop scanning".equals(connect.getText().toString()));
        // The same unit found again, and a device with no name, add nothing.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        // A zero timeout still runs the main looper once, so both broadcasts are delivered before
        // the list is read.
        Host.waitFor("idle", 0, () -> true);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // One entry named Seahorse shows that the repeated unit and the device without a name were
        // both left out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Seahorse", list.getAdapter().getItem(0).toString());

        // Picking the entry closes the popup, ends the scan and asks before connecting.
        list.performItemClick(list, 0, 0);
        Host.waitFor("the question", 5000, () -> ShadowDialog.getLatestDialog() != null
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Connect to Seahorse?"));
        assertFalse(popup.isShowing());
        assertEquals("Connect", connect.getText().toString());
        Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");

        assertEquals(RemoteActivity.class.getName(), waitForRemoteScreen().getComponent().getClassName());
        // Confirming saves the unit's address as the default for the next launch.
        assertEquals(ADDRESS, App.sharedPref.getString(App.KEY_DEFAULT_MAC, null));
    }

    @Test
    public void warnsWhileBluetoothIsOff() {
        launch();
        // Adapter state broadcasts alone drive the warning: STATE_OFF shows it and STATE_ON
        // removes it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.waitFor("the warning", 5000, () -> shown().contains("Bluetooth is turned off."));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.waitFor("the warning gone", 5000, () -> !shown().contains("Bluetooth is turned off."));
    }

    @Test
    public void settingsOpenFromTheTopBarAndTheMenu() {
        ConnectActivity activity = launch();
        // On this screen, the first image button in the top bar opens settings.
        Host.find(activity.findViewById(R.id.top_bar), QMUIAlphaImageButton.class).get(0).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.option_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
