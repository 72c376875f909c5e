/*
 * Drives RemoteActivity against BluetoothService and a unit installed at ADDRESS, reaching the
 * screen the way the app does. Setup binds the service, lets ConnectActivity connect to the saved
 * address and builds RemoteActivity from the intent it started. It then waits until the service is
 * connected and reports the motor not supposed to run. Tests act through the screen's views,
 * dialogs and menu, or change the unit's fields or the shared preferences directly, then poll with
 * Host.waitFor. The run time, start time and stop time live in App.sharedPref under "runTime",
 * "startTime" and "stopTime", which the screen and service read back.
 */
package com.pelriria.seahorseremote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.Host;
import com.pelriria.seahorseremote.R;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.SeahorseUnitStandIn;

/** The remote screen, reached as the app reaches it: the launcher connects to the saved unit. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The text the screen shows when a command to the unit gets no answer.
     */
    private static final String ERROR = "There was an error communicating with the Seahorse, please try again.";
    private SeahorseUnitStandIn unit;
    private ServiceController<BluetoothService> service;
    private ActivityController<ConnectActivity> connect;
    /**
     * Some tests replace this controller, so tearDown always closes the screen currently open.
     */
    private ActivityController<RemoteActivity> remote;
    private RemoteActivity activity;

    @Before
    public void connectToTheSavedUnit() {
        unit = SeahorseUnitStandIn.install(ADDRESS, "Seahorse", 0);
        // Saved before ConnectActivity is built, so it connects to this unit without a click.
        App.sharedPref.edit().putString(App.KEY_DEFAULT_MAC, ADDRESS).apply();
        service = Host.serviceForBinding();
        connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        Intent[] next = new Intent[1];
        Host.waitFor("the remote screen", 15000, () -> (next[0] = shadowOf(connect.get()).getNextStartedActivity()) != null);
        // ConnectActivity is paused and stopped as when the remote screen covers it, and stays
        // alive until tearDown destroys it.
        connect.pause().stop();
        remote = Robolectric.buildActivity(RemoteActivity.class, next[0]).setup();
        activity = remote.get();
        Host.waitFor("the first status", 15000, () -> service.get().isConnected()
                && Boolean.FALSE.equals(service.get().isMotorSupposedRunning()));
    }

    @After
    public void tearDown() {
        // The remote screen is closed first, then the connect screen, then the service both are
        // bound to.
        remote.pause().stop().destroy();
        connect.destroy();
        service.destroy();
        SeahorseUnitStandIn.removeAll();
    }

    private String shown() {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private String timer() {
        // The minutes and seconds views read together as mm:ss, such as 15:00 for the default run.
        return ((TextView) activity.findViewById(R.id.text_minutes)).getText() + ":"
                + ((TextView) activity.findViewById(R.id.text_seconds)).getText();
    }

    private Button switcher() {
        return activity.findViewById(R.id.button_switcher);
    }

    private String alert() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Run alerts are read from notification id 1000. With no notification there, the helper
        // returns an empty string.
        Notification notification = shadowOf(manager).getNotification(1000);
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void startMotor() {
        switcher().performClick();
        // All three must hold: the unit's motor is running, the button reads Stop, and the service
        // expects the run.
        Host.waitFor("the motor running", 10000, () -> unit.motorRunning && "Stop".equals(switcher().getText().toString())
                && Boolean.TRUE.equals(service.get().isMotorSupposedRunning()));
    }

    @Test
    public void setRunTimeTakesOneTo3599Seconds() {
        // 15:00 is the run time before any is set, 900 seconds.
        assertEquals("15:00", timer());
        activity.findViewById(R.id.button_set).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText minutes = dialog.findViewById(R.id.edittext_min);
        EditText seconds = dialog.findViewById(R.id.edittext_sec);
        Button set = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Set stays disabled until the fields give 1 to 3599 seconds.
        assertFalse(set.isEnabled());

        minutes.setText("60");
        seconds.setText("0");
        // 60:00 is 3600 seconds, one past the limit.
        assertFalse("3600 s", set.isEnabled());
        minutes.setText("0");
        assertFalse("0 s", set.isEnabled());
        minutes.setText("");
        // Empty minutes count as zero and seconds may exceed 59: 0:90 is 90 seconds, inside the
        // range.
        seconds.setText("90");
        assertTrue("90 s", set.isEnabled());
        minutes.setText("59");
        seconds.setText("59");
        assertTrue("3599 s", set.isEnabled());
        seconds.setText("");
        // Empty seconds disable the button even with 59 minutes set.
        assertFalse("no seconds", set.isEnabled());

        minutes.setText("2");
        seconds.setText("30");
        set.performClick();
        Host.waitFor("idle", 0, () -> true);
        // 2:30 is saved as 150 seconds under runTime and shown as 02:30.
        assertEquals(150, App.sharedPref.getInt("runTime", 0));
        assertEquals("02:30", timer());
    }

    @Test
    public void startRunsTheMotorForTheRunTimeAndRecordsTheStart() {
        long before = System.currentTimeMillis();
        startMotor();
        // With no run time saved, the motor is asked to run for the default 900 seconds.
        assertEquals(900, unit.motorRunSeconds);
        // startTime is set at the moment of the start, so it is no earlier than before.
        assertTrue(App.sharedPref.getLong("startTime", -1) >= before);
    }

    @Test
    public void aStartThatTheUnitDoesNotAnswerShowsTheError() {
        // The unit now listens on channel 9, while the app stays on the channel it connected on,
        // so the start command goes unanswered.
        unit.channel = 9;
        switcher().performClick();
        Host.waitFor("the error", 30000, () -> shown().contains(ERROR));
        assertFalse(unit.motorRunning);
        // When the error shows, the motor is not running and no start time is saved.
        assertEquals(-1, App.sharedPref.getLong("startTime", -1));
    }

    @Test
    public void stopStopsTheMotorAndCountsSinceUntilReset() {
        startMotor();
        switcher().performClick();
        Host.waitFor("the motor stopped", 10000, () -> !unit.motorRunning && "Start".equals(switcher().getText().toString()));
        // Stopping removes startTime and saves stopTime, which drives the counter.
        assertEquals(-1, App.sharedPref.getLong("startTime", -1));
        assertTrue(App.sharedPref.getLong("stopTime", -1) > 0);
        Host.waitFor("the counter", 5000, () -> shown().matches("(?s).*00:00:0\\d since motor stopped.*"));

        // RESET removes stopTime, and the counter goes away.
        Host.click(activity.getWindow().getDecorView(), "RESET");
        Host.waitFor("the counter gone", 5000, () -> !shown().contains("since motor stopped"));
        assertEquals(-1, App.sharedPref.getLong("stopTime", -1));

        // The counter of a closed screen stops with it.
        App.sharedPref.edit().putLong("stopTime", System.currentTimeMillis()).apply();
        // Writing stopTime straight into the preferences brings the counter back without any
        // click.
        Host.waitFor("the counter again", 5000, () -> shown().contains("since motor stopped"));
        TextView counter = null;
        for (TextView view : Host.find(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().contains("since motor stopped")) counter = view;
        }
        // After the screen is destroyed, its counter view keeps the last text for over two
        // seconds.
        remote.pause().stop().destroy();
        String closed = counter.getText().toString();
        long later = System.currentTimeMillis() + 2100;
        Host.waitFor("two seconds", 5000, () -> System.currentTimeMillis() > later);
        assertEquals(closed, counter.getText().toString());
        // A new screen is built because tearDown closes remote once more.
        remote = Robolectric.buildActivity(RemoteActivity.class).setup();
    }

    @Test
    public void theTimedRunCountsDownRestartsTheMotorAlertsAndStopsAtZero() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Notification volume starts at 2 and pref_customVol is on, so the alert raises the volume
        // to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        App.defaultSharedPref.edit().putBoolean("pref_customVol", true).apply();
        // A 32-second run reaches the 30-second alert about 2 seconds after the start.
        App.sharedPref.edit().putInt("runTime", 32).apply();
        startMotor();

        Host.waitFor("the 30 s alert", 10000, () -> alert().equals("Your Seahorse's motor will stop in 30 seconds."));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // At this point the countdown shows between 00:20 and 00:30.
        Host.waitFor("the countdown", 5000, () -> timer().matches("00:(2\\d|30)"));

        // Turning the motor off on the unit's side mid-run makes the app start it again.
        unit.motorRunning = false;
        Host.waitFor("the motor restarted", 10000, () -> unit.motorRunning);

        // Time passes: 11.5 s left.
        App.sharedPref.edit().putLong("startTime", System.currentTimeMillis() - (32 - 11) * 1000 - 500).apply();
        // Moved 21.5 s back, startTime leaves 10.5 s of the 32-second run, so the 10-second alert
        // follows within a second.
        Host.waitFor("the 10 s alert", 10000, () -> alert().equals("Your Seahorse's motor will stop in 10 seconds."));
        // Moved 31.5 s back, startTime leaves 0.5 s, so the run ends with the stop alert, the
        // motor off, the volume back at 2 and startTime removed.
        App.sharedPref.edit().putLong("startTime", System.currentTimeMillis() - (32 - 1) * 1000 - 500).apply();
        Host.waitFor("the end", 10000, () -> alert().equals("Your Seahorse's motor has stopped.") && !unit.motorRunning);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(-1, App.sharedPref.getLong("startTime", -1));
        // The stopped screen shows Start and the full run time again, 00:32.
        Host.waitFor("the stopped screen", 5000, () -> "Start".equals(switcher().getText().toString()) && timer().equals("00:32"));
    }

    @Test
    public void aDroppedLinkShowsOutOfRangeAndReconnects() {
        // Turning the unit off drops the link. The screen shows out of range and disables the
        // switcher until the service reconnects.
        unit.setOn(false);
        Host.waitFor("out of range", 10000, () -> shown().contains("Seahorse out of range or off") && !switcher().isEnabled());
        unit.setOn(true);
        Host.waitFor("reconnected", 15000, () -> shown().contains("Connected to Seahorse") && switcher().isEnabled()
                && unit.isConnected());
    }

    @Test
    public void aScreenOpenedWhileTheLinkIsDownShowsOutOfRangeUntilTheReconnect() {
        // The screen is closed before the link drops, so the new one opens onto a link already
        // down.
        remote.pause().stop().destroy();
        unit.setOn(false);
        Host.waitFor("the link down", 10000, () -> !service.get().isConnected());
        // Built without the intent from ConnectActivity, as a screen reopened later would be.
        remote = Robolectric.buildActivity(RemoteActivity.class).setup();
        activity = remote.get();
        Host.waitFor("idle", 0, () -> true);
        assertTrue(shown().contains("Seahorse out of range or off"));
        // Both the switcher and Set stay disabled while the link is down.
        assertFalse(switcher().isEnabled() || activity.findViewById(R.id.button_set).isEnabled());
        unit.setOn(true);
        Host.waitFor("reconnected", 15000, () -> shown().contains("Connected to Seahorse") && switcher().isEnabled()
                && activity.findViewById(R.id.button_set).isEnabled());
    }

    @Test
    public void warnsWhileBluetoothIsOff() {
        String warning = "Bluetooth is turned off. Please turn Bluetooth on to connect to your Seahorse.";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.waitFor("the warning", 5000, () -> shown().contains(warning));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.waitFor("the warning gone", 5000, () -> !shown().contains(warning));
    }

    @Test
    public void disconnectAsksFromBackMenuAndCloseThenForgetsTheUnit() {
        // Back and the disconnect menu item each open their own confirmation, and declining leaves
        // the screen open.
        activity.onBackPressed();
        AlertDialog fromBack = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(fromBack.getWindow().getDecorView()).contains("Disconnect from Seahorse"));
        fromBack.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.option_disconnect);
        AlertDialog fromMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fromMenu != fromBack && fromMenu.isShowing());
        fromMenu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // On this screen, the first top bar button is disconnect and settings is the second.
        Host.find(activity.findViewById(R.id.top_bar), QMUIAlphaImageButton.class).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("idle", 0, () -> true);
        assertTrue(activity.isFinishing());
        assertFalse(unit.isConnected());
        assertFalse(service.get().isConnected());
        // Confirming ends the link and also forgets the saved address and the run time.
        assertFalse(App.sharedPref.contains(App.KEY_DEFAULT_MAC));
        assertFalse(App.sharedPref.contains("runTime"));
    }

    @Test
    public void disconnectWhileOutOfRangeLetsGoOfTheUnit() throws InterruptedException {
        unit.setOn(false);
        // Waits until the service is retrying the connection before disconnecting.
        Host.waitFor("the reconnect loop", 10000, () -> service.get().isReconnecting());
        shadowOf(activity).clickMenuItem(R.id.option_disconnect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("idle", 0, () -> true);
        // With the address forgotten, the restarted ConnectActivity opens no remote screen.
        connect.restart();
        assertNull(shadowOf(connect.get()).getNextStartedActivity());

        unit.setOn(true);
        // Four seconds with the unit on again show that the ended reconnect loop does not come
        // back to it.
        Thread.sleep(4000);
        assertFalse(unit.isConnected());
    }

    @Test
    public void theServiceIsForegroundWhileTheScreenIsAway() {
        // Stopping the screen starts BluetoothService. Delivering that start makes the service
        // foreground, with the run time in its notification: 900 s shown as 15 MINUTES 0 SECONDS.
        remote.pause().stop();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("15 MINUTES 0 SECONDS", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Once the screen is back, the service leaves the foreground.
        remote.restart().resume();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void settingsOpenFromTheTopBarAndTheMenu() {
        // On this screen, the settings button is the second top bar image button.
        Host.find(activity.findViewById(R.id.top_bar), QMUIAlphaImageButton.class).get(1).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.option_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
