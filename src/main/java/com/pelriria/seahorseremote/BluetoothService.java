/*
 * Runs the Bluetooth link to one paired unit as an Android service, reconnects it after drops, and
 * drives the motor each second from a run window kept in shared preferences. Connection changes
 * come from the ACL receiver, from connect, reconnect and disconnect, and from the motor polling
 * task, and all pass through notifySeahorseConnectionStatusUpdate to the registered status
 * monitors. TickTask reads "startTime" and "runTime" every second and compares the window with the
 * last motor reading from MotorMonitoringTask. When they disagree, it sends start or stop on an io
 * thread and posts countdown alerts. Clients bind through ServiceBinder, and setForeground then
 * onStartCommand promote the service to foreground while setBackground undoes this.
 * mShouldReconnect and mIsReconnecting are shared between callers, the reconnect thread and the
 * timer threads.
 */
package com.pelriria.seahorseremote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelriria.seahorseremote.activities.RemoteActivity;
import com.pelriria.seahorseremote.bluetooth.BluetoothManager;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_STOP;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service {
    private static String TAG = "BluetoothService";
    /**
     * Pause between reconnect attempts in milliseconds: 2 * 1000 = 2000, so a unit that stays away
     * is retried about every two seconds.
     */
    private static final int BLUETOOTH_RECONNECT_INTERVAL = 2 * 1000;
    /**
     * The zero, ten and thirty second alerts all post under this ID, so a newer alert replaces the
     * previous one, and a successful tryStartMotor cancels it.
     */
    private static final int NOTIFICATION_ID =  1000;
    /**
     * Shared by startForeground and the internal motor monitor, so the monitor's per-tick posts
     * replace the content of the foreground notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID =  1001;
    /**
     * Every builder here uses this channel; on API 26+ onCreate creates it and onDestroy deletes
     * it.
     */
    private static final String NOTIFICATION_CHANEL_ID = "com.pelriria.seahorseremote.chanelid";
    private NotificationManager mNotificationManager;
    private BroadcastReceiver mBluetoothConnectionReceiver = new BluetoothConnectionReceiver();
    private BroadcastReceiver mBluetoothStatusReceiver = new BluetoothStatusReceiver();
    /**
     * Set by connect() even when the attempt fails, and reused by reconnect(); before any
     * connect() it is null.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Cleared only by disconnect() and set again by a successful connect(); both
     * startReconnectThread and the reconnect loop check it.
     */
    private boolean mShouldReconnect = true;
    /**
     * True while a reconnect thread is alive; MotorMonitoringTask skips its poll while it is set.
     */
    private boolean mIsReconnecting = false;
    /**
     * Set when the thirty-second alert raises the notification volume; the zero-second alert then
     * restores mOldVol and clears it.
     */
    private boolean isMadeLoud = false;
    /**
     * Boxed so that null means no connection result yet; isConnected() treats null as false.
     */
    private Boolean mIsConnected;
    private int mOldVol;

    /**
     * False from disconnect() on, even while a loop that it called off has yet to wake and stop.
     */
    public boolean isReconnecting() {
        return mIsReconnecting && mShouldReconnect;
    }

    /**
     * CONNECTED and RECONNECTED both set mIsConnected true; RECONNECTED comes only from the
     * reconnect loop.
     */
    public enum SeahorseConnectionStatus {
        SEAHORSE_RECONNECTED,
        SEAHORSE_DISCONNECTED,
        SEAHORSE_CONNECTED
    }

    /**
     * Returned by onBind, so a client bound in the same process gets this service instance
     * directly.
     */
    public class ServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();

    /**
     * Callbacks run on whichever thread raised the change: the main thread for broadcasts, the
     * reconnect thread, a timer thread, or the caller of connect/disconnect.
     */
    public interface IBluetoothStatusMonitor {
        void updateSeahorseConnectionStatus(SeahorseConnectionStatus status);
        void updateBluetoothStatus(boolean isOn);
    }

    /**
     * Called from TickTask's timer thread on every tick; secondsLeft is -1 whenever isRunning is
     * false.
     */
    public interface IMotorMonitor {
        void updateMotorStatus(Boolean isRunning, int secondsLeft);
    }

    /**
     * Reacts only to ACL events from the unit whose address is stored under "defaultMacAddress".
     */
    private class BluetoothConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // With no stored address, getString yields null, equals(null) is false, and every
            // event is ignored.
            if(!device.getAddress().equals(App.sharedPref.getString("defaultMacAddress", null))) {
                return;
            }


            // A drop reports DISCONNECTED and starts the reconnect loop, unless one is already
            // running or disconnect() has turned reconnecting off. A connect event only logs,
            // because connected status comes from connect() and reconnect().
            switch(intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Log.d("BT_CONNECT", "BluetoothConnectionReceiver bt disconnected");
                    notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_DISCONNECTED);
                    startReconnectThread();
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Log.d("BT_CONNECT", "BluetoothConnectionReceiver bt connected");
                    break;
            }

        }
    }

    /**
     * Fetched lazily on first use and then cached for the service's lifetime.
     */
    private NotificationManager getNotificationManager() {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }

    /**
     * Null, meaning no connect or disconnect has happened yet, reads as not connected.
     */
    public boolean isConnected() {
        return Boolean.TRUE.equals(mIsConnected);
    }

    /**
     * Clears only the countdown or finish alert and leaves the foreground notification in place.
     */
    public void removeNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Only STATE_OFF and STATE_ON reach the monitors. Turning-on and turning-off states, or a
     * missing extra that defaults to ERROR, leave isOn null and are dropped.
     */
    private class BluetoothStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Boolean isOn = null;
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        isOn = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        isOn = true;
                        break;
                }

                if(isOn != null) {
                    notifyBluetoothStatusUpdate(isOn);
                }

            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the base result, which is false by default, so onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Receivers are registered first so ACL drops are seen from the start. On API 26+ the channel
     * must exist before any notification here is built.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        doRegisterReceivers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // A delay of 0 and a period of 1000 ms: the first tick runs at once and then every second.
        // The null check keeps a single tick timer.
        if(mTickTaskTimer == null) {
            mTickTaskTimer = new Timer();
            mTickTaskTimer.schedule(new TickTask(), 0, 1000);
        }
    }

    /**
     * Receivers are unregistered before disconnect(), so an ACL drop caused by that disconnect no
     * longer reaches BluetoothConnectionReceiver. disconnect() also stops the motor polling timer.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteNotificationChannel();
        }

        doUnregisterReceivers();
        disconnect();

        if(mTickTaskTimer != null) {
            mTickTaskTimer.cancel();
        }

        // Both the alert and the foreground notification are removed, so none is left showing for
        // a stopped service.
        getNotificationManager().cancel(NOTIFICATION_ID);
        getNotificationManager().cancel(FOREGROUND_NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Retries every BLUETOOTH_RECONNECT_INTERVAL until a reconnect succeeds, disconnect() clears
     * mShouldReconnect, or the thread is interrupted. It clears mIsReconnecting on every exit, so a
     * later drop can start a new loop.
     */
    private class BluetoothReconnectRunnable implements Runnable {

        @Override
        public void run() {
            while(mShouldReconnect) {
                Log.d("BT_CONNECT", "reconnecting...");
                // reconnect() returns false if disconnect() came in during the attempt. The loop
                // then sleeps once, finds mShouldReconnect false and exits.
                boolean isSuccessful = reconnect();
                Log.d("BT_CONNECT", "reconnect rst " + isSuccessful);
                if(isSuccessful) {
                    break;
                }

                try {
                    Thread.sleep(BLUETOOTH_RECONNECT_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            mIsReconnecting = false;
        }
    }

    /**
     * Cancels any earlier polling timer first, so a reconnect after a connect never leaves two
     * pollers. The first poll runs after 250 ms and then every second.
     */
    private void startMonitoringMotor() {
        stopMonitoringMotor();
        mMotorMonitorTimer = new Timer();
        mMotorMonitorTimer.schedule(new MotorMonitoringTask(), 250, 1000);
    }

    /**
     * Nulling the field makes repeated stops harmless and lets startMonitoringMotor create a fresh
     * Timer, because a cancelled Timer cannot be rescheduled.
     */
    private void stopMonitoringMotor(){
        if(mMotorMonitorTimer != null) {
            mMotorMonitorTimer.cancel();
            mMotorMonitorTimer = null;
        }
    }

    /**
     * Sets the channel and stores the device before trying, and both stay set if the attempt
     * fails. On success it reports CONNECTED, re-arms reconnecting after an earlier disconnect(),
     * and starts motor polling. A failed connect does not start the reconnect loop.
     */
    public boolean connect(BluetoothDevice device, int selectedDevice) {
        boolean isSensorConnected = false;

        mBluetoothManager.setChannelNo(selectedDevice);
        this.mBluetoothDevice = device;
        Log.d("BT_CONNECT", "connecting...");
        isSensorConnected = mBluetoothManager.getConnection().connect(this, new Date(), device);
        Log.d("BT_CONNECT", "connect result: " + isSensorConnected);
        if(isSensorConnected) {
            notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_CONNECTED);
            mShouldReconnect = true;
            mIsConnected = true;
            startMonitoringMotor();
        }

        return isSensorConnected;
    }

    /**
     * Reuses the device stored by connect(). On success it reports RECONNECTED and restarts
     * polling, and it never changes mShouldReconnect itself.
     */
    private boolean reconnect() {
        boolean isSensorConnected = false;

        isSensorConnected = mBluetoothManager.getConnection().connect(this, new Date(), mBluetoothDevice);
        // A disconnect() while this attempt was under way lets go of the link that it made.
        if(isSensorConnected && !mShouldReconnect) {
            mBluetoothManager.getConnection().disconnect(this, new Date());
            return false;
        }
        if(isSensorConnected) {
            notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_RECONNECTED);
            startMonitoringMotor();
        }

        return isSensorConnected;
    }

    /**
     * Polling stops first so a late poll cannot report CONNECTED afterwards. mShouldReconnect is
     * cleared before the link drops, so the ACL_DISCONNECTED that follows starts no loop.
     * DISCONNECTED is reported even when no link existed.
     */
    public void disconnect() {
        stopMonitoringMotor();
        mShouldReconnect = false;
        mBluetoothManager.getConnection().disconnect(this, new Date());
        notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_DISCONNECTED);
    }

    /**
     * If the unit's motorRunning flag is already set, it returns true without sending. A failed
     * send starts the reconnect loop and returns false, and a NumberFormatException is logged and
     * also gives false.
     */
    private boolean startMotor(int runSeconds) {
        if(mConnectedSeahorse.motorRunning) {
            return true;
        }

        try {
            if(mBluetoothManager.startMotor(runSeconds)) {
                return true;
            } else {
                startReconnectThread();
            }
        } catch (NumberFormatException e) {
            Functions.Log(this, "Main - startStopMotor - " + e.getMessage());
        }

        return false;
    }

    /**
     * A motor not marked running counts as stopped and returns true without sending. Otherwise it
     * sends CMD_WF_STOP with the next sequence number on the current channel. A failed send starts
     * the reconnect loop and returns false.
     */
    private boolean stopMotor() {
        if(mConnectedSeahorse.motorRunning) {
            CMD_WF_STOP req = new CMD_WF_STOP();
            if(mBluetoothManager.getConnection().send(req, this, mBluetoothManager.getNextSeq(), mBluetoothManager.getChannelNo())) {
                return true;
            } else {
                startReconnectThread();
            }

        } else {
            return true;
        }

        return false;
    }

    /**
     * The flag is set on the calling thread before the new thread starts, so an ACL drop and a
     * failed send arriving together start only one loop. After disconnect() no loop starts until a
     * connect() succeeds.
     */
    private void startReconnectThread() {
        if(mIsReconnecting || !mShouldReconnect) {
            return;
        }

        mIsReconnecting = true;
        BluetoothReconnectRunnable runnable = new BluetoothReconnectRunnable();
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void doRegisterReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(mBluetoothConnectionReceiver, filter);
        this.registerReceiver(mBluetoothStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Each unregister has its own try, so a failure on the first still lets the second run.
     */
    private void doUnregisterReceivers() {
        try {
            this.unregisterReceiver(mBluetoothConnectionReceiver);
        } catch (IllegalStateException e) {

        }
        try {
            this.unregisterReceiver(mBluetoothStatusReceiver);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * The same unit object is handed to BluetoothManager, and startMotor/stopMotor read its
     * motorRunning flag.
     */
    private SeahorseUnit mConnectedSeahorse = new SeahorseUnit(this);
    private BluetoothManager mBluetoothManager = new BluetoothManager(this, mConnectedSeahorse);

    /**
     * Being sets, adding the same monitor twice keeps one entry, so it is called once per update.
     */
    private Set<IBluetoothStatusMonitor> mBluetoothStatusMonitors = Collections.synchronizedSet(new HashSet<IBluetoothStatusMonitor>());
    private Set<IMotorMonitor> mMotorMonitors = Collections.synchronizedSet(new HashSet<IMotorMonitor>());

    public void addMotorMonitor(IMotorMonitor monitor) {
        mMotorMonitors.add(monitor);
    }

    public void removeMotorMonitor(IMotorMonitor monitor) {
        mMotorMonitors.remove(monitor);
    }

    public void addBluetoothStatusMonitor(IBluetoothStatusMonitor monitor) {
        mBluetoothStatusMonitors.add(monitor);
    }

    public void removeBluetoothStatusMonitor(IBluetoothStatusMonitor monitor) {
        mBluetoothStatusMonitors.remove(monitor);
    }

    /**
     * Cold: nothing runs until subscribe, and the work runs on the subscribing scheduler, which
     * TickTask sets to io. A runTime below 1 emits false without contacting the unit. Otherwise
     * one result is emitted and then completion, and success also clears the countdown alert.
     */
    public Observable<Boolean> tryStartMotor() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                int runTime = App.sharedPref.getInt("runTime", App.DEFAULT_RUNTIME);
                if(runTime < 1) {
                    e.onNext(false);
                    e.onComplete();
                    return;
                }

                if(startMotor(runTime)) {
                    getNotificationManager().cancel(NOTIFICATION_ID);
                    e.onNext(true);
                } else {
                    e.onNext(false);
                }

                e.onComplete();
            }
        });
    }

    /**
     * On success with isSendNotification set, the finished alert is posted, which also restores a
     * raised volume. TickTask passes false, so its automatic stops post no alert here.
     */
    public Observable<Boolean> tryStopMotor(boolean isSendNotification) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> e) throws Exception {
                if(stopMotor()) {
                    if(isSendNotification) {
                        sendZeroSecNotification("tryStopMotor");
                    }
                    e.onNext(true);
                } else {
                    e.onNext(false);
                }

                e.onComplete();
            }
        });
    }

    /**
     * Gives BluetoothManager's view of the motor; null only if no manager exists.
     */
    public Boolean isMotorRunning() {
        if(mBluetoothManager != null) {
            return mBluetoothManager.isMotorRunning();
        }

        return null;
    }

    /**
     * The state the stored window calls for, rewritten on each tick; null until the first tick
     * runs.
     */
    private Boolean mIsMotorSupposedRunning;

    public Boolean isMotorSupposedRunning() {
        return mIsMotorSupposedRunning;
    }

    /**
     * Every tick pushes an update to every motor monitor. While running, "stopTime" is removed so
     * a stop mark from an earlier run does not survive into this one.
     */
    private void notifyMonitorStatusUpdate(Boolean isRunning, int secondsLeft) {
        for(BluetoothService.IMotorMonitor motorMonitor : mMotorMonitors) {
            if (motorMonitor != null) {
                motorMonitor.updateMotorStatus(isRunning, secondsLeft);
            }
        }

        if(isRunning) {
            App.sharedPref.edit().remove("stopTime").apply();
        }
    }

    /**
     * mIsConnected is updated before the fan-out, so a monitor that calls isConnected() inside its
     * callback sees the new value.
     */
    private void notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus status) {
        switch (status) {
            case SEAHORSE_CONNECTED:
            case SEAHORSE_RECONNECTED:
                mIsConnected = true;
                break;
            case SEAHORSE_DISCONNECTED:
                mIsConnected = false;
                break;
        }

        for(BluetoothService.IBluetoothStatusMonitor monitor : mBluetoothStatusMonitors) {
            if (monitor != null) {
                monitor.updateSeahorseConnectionStatus(status);
            }
        }
    }

    /**
     * Reports the adapter switching on or off and leaves mIsConnected untouched.
     */
    private void notifyBluetoothStatusUpdate(boolean isOn) {
        for(BluetoothService.IBluetoothStatusMonitor monitor : mBluetoothStatusMonitors) {
            if (monitor != null) {
                monitor.updateBluetoothStatus(isOn);
            }
        }
    }

    /**
     * The vibration array alternates off and on durations in milliseconds: wait 100, vibrate 200,
     * wait 300.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create the NotificationChannel, only used on API 26+
        CharSequence name = "Seahorse remote";
        String description = "Seahorse remote bluetooth service";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANEL_ID, name, importance);
        channel.setDescription(description);

        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300});

        getNotificationManager().createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void deleteNotificationChannel() {
        getNotificationManager().deleteNotificationChannel(NOTIFICATION_CHANEL_ID);
    }

    /**
     * The last reading from a successful device poll; null until one succeeds. TickTask acts only
     * on a definite TRUE or FALSE, so while it is null no automatic start or stop is sent.
     */
    private Boolean mIsMotorActuallyRunning;

    /**
     * Skips polling while a reconnect loop runs. Each successful loadStatus stores the reading and
     * reports CONNECTED again. An exception reports DISCONNECTED but starts no reconnect loop. A
     * false result from loadStatus changes nothing.
     */
    private class MotorMonitoringTask extends TimerTask {

        @Override
        public void run() {
            if(mIsReconnecting) {
                return;
            }

            try {
                if(mBluetoothManager.loadStatus()) {
                    mIsMotorActuallyRunning = mBluetoothManager.isMotorRunning();
                    notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_CONNECTED);
                }
            } catch (Exception e) {
                Log.e("MotorMonitoring", "err :" + e.getLocalizedMessage());
                notifySeahorseConnectionStatusUpdate(SeahorseConnectionStatus.SEAHORSE_DISCONNECTED);
            } finally {
                Log.i("MotorMonitoring", "mIsMotorActuallyRunning=" + mIsMotorActuallyRunning);
            }
        }
    }

    private Timer mMotorMonitorTimer;
    private Timer mTickTaskTimer;

    private class TickTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "TickTask");

            // A value of -1 means no run window is stored, either because none was started or
            // because a finished window was cleared below.
            long startTime = App.sharedPref.getLong("startTime", -1);

            // With no window, monitors get false and -1, and if the unit still reports its motor
            // running, a stop is sent.
            if(startTime == -1) {
                mIsMotorSupposedRunning = false;
                notifyMonitorStatusUpdate(false, -1);
                if (Boolean.TRUE.equals(mIsMotorActuallyRunning)) {
                    tryStopMotor(false).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            Log.d("MotorMonitoring", "0 " + aBoolean);
                        }
                    });
                } else {
                    Log.d("MotorMonitoring", "1 ");
                }
            } else {
                // Whole seconds are used, so with runTime 300 and a start 120.4 s ago, elapsed is
                // 120 and secondLeft is 180.
                int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                final int secondLeft = App.sharedPref.getInt("runTime", App.DEFAULT_RUNTIME) - elapsedSeconds;

                // Alerts fire only when a tick lands exactly on 30, 10 or 0, so a late timer that
                // reads 31 and then 29 posts no thirty-second alert.
                switch (secondLeft) {
                    case 0:
                        sendZeroSecNotification("TickTask");
                        break;
                    case 30:
                        sendThirtySecNotification();
                        break;
                    case 10:
                        sendTenSecNotification();
                        break;
                }

                // While the window is open and the unit reads stopped, a start is sent, whatever
                // made it stop.
                if(secondLeft > 0) {
                    mIsMotorSupposedRunning = true;
                    if (Boolean.FALSE.equals(mIsMotorActuallyRunning)) {
                        tryStartMotor().subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                Log.d("MotorMonitoring", "2 " + secondLeft + ", " + aBoolean);
                            }
                        });
                    } else {
                        Log.d("MotorMonitoring", "3 " + secondLeft);
                    }

                    notifyMonitorStatusUpdate(true, secondLeft);
                } else {
                    // At 0 or below, startTime is removed and stopTime is written, so later ticks
                    // take the no-window branch; at exactly 0 the finished alert has already been
                    // posted above.
                    Log.d("TIME_CHANGED", "set stop time 1");
                    App.sharedPref.edit().remove("startTime").putLong("stopTime", System.currentTimeMillis()).apply();
                    mIsMotorSupposedRunning = false;
                    notifyMonitorStatusUpdate(false, -1);
                    if (Boolean.TRUE.equals(mIsMotorActuallyRunning)) {
                        tryStopMotor(false).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                Log.d("MotorMonitoring", "4 " + aBoolean);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * The text is the configured run time in upper case. With runTime 90 it is 1 minute and 30
     * seconds, each formatted through the plural resources. Tapping it opens RemoteActivity.
     */
    private Notification createForegroundServiceNotification() {
        int runSeconds = App.sharedPref.getInt("runTime", App.DEFAULT_RUNTIME);
        String runTimeStr = generateRunTimeStr(runSeconds, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID)
                .setSmallIcon(R.drawable.ic_stat_seahorse_notification)
                .setContentTitle("Seahorse Kontiki Remote")
                .setContentText(runTimeStr)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        //set pending intent
        Intent intent = new Intent(this, RemoteActivity.class);
        // Every notification here uses request code 0 with the same intent, so they share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Restores the volume saved by the thirty-second alert before posting, then replaces any
     * countdown alert under NOTIFICATION_ID; reason is only logged.
     */
    private void sendZeroSecNotification(String reason) {
        //turn off custom vol
        if(isMadeLoud) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mOldVol, 0);
            isMadeLoud = false;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID)
                .setSmallIcon(R.drawable.ic_stat_seahorse_notification)
                .setContentTitle("Seahorse finished")
                .setContentText("Your Seahorse's motor has stopped.")
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        //set pending intent
        Intent intent = new Intent(this, RemoteActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Log.d("NOTIFY_UPDATE", "update PN_0 by " + reason);
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Posted at maximum priority and leaves the notification volume as it is.
     */
    private void sendTenSecNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID)
                .setSmallIcon(R.drawable.ic_stat_seahorse_notification)
                .setContentTitle("Seahorse almost finished")
                .setContentText("Your Seahorse's motor will stop in 10 seconds.")
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        //set pending intent
        Intent intent = new Intent(this, RemoteActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Log.d("NOTIFY_UPDATE", "update PN_10");
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * When "pref_customVol" is on (it defaults to off), the current notification volume is saved
     * and raised to the stream maximum before posting, and the zero-second alert puts it back.
     */
    private void sendThirtySecNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID)
                .setSmallIcon(R.drawable.ic_stat_seahorse_notification)
                .setContentTitle("Seahorse almost finished")
                .setContentText("Your Seahorse's motor will stop in 30 seconds.")
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        //set pending intent
        Intent intent = new Intent(this, RemoteActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        //set custom ring vol
        boolean isEnabled = App.defaultSharedPref.getBoolean("pref_customVol", false);
        if(isEnabled) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            //save old
            mOldVol = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            isMadeLoud = true;
        }
        Log.d("NOTIFY_UPDATE", "update PN_30");
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the foreground notification and unhooks the internal monitor so ticks stop reposting
     * it, then stops the started service; clients still bound keep it alive.
     */
    public void setBackground() {
        stopForeground(true);
        getNotificationManager().cancel(FOREGROUND_NOTIFICATION_ID);

        removeMotorMonitor(mMotorMonitor);
        stopSelf();
    }

    /**
     * Rewrites the foreground notification on every running tick as a countdown, and once on the
     * change to stopped. mIsRunning starts null, so the first false after start also posts one
     * stopped notice.
     */
    private IMotorMonitor mMotorMonitor = new IMotorMonitor() {
        private Boolean mIsRunning;

        @Override
        public void updateMotorStatus(Boolean isRunning, int secondsLeft) {
            boolean update = false;

            String title = "";
            String bodyText = "";

            if (isRunning) {
                update = true;
                mIsRunning = isRunning;
                title = "Seahorse motor is running";
                bodyText = generateRunTimeStr(secondsLeft, false);
            } else if (mIsRunning != isRunning) {
                update = true;
                mIsRunning = isRunning;
                title = "Seahorse motor has stopped";
                String timeStr = new SimpleDateFormat("HH:mm:ss").format(new Date());
                bodyText = "Stopped at " + timeStr;
            }

            if (update) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(BluetoothService.this, NOTIFICATION_CHANEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_seahorse_notification)
                        .setContentTitle(title)
                        .setContentText(bodyText)
                        .setColor(ContextCompat.getColor(BluetoothService.this, R.color.colorPrimary))
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setLocalOnly(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                //set pending intent
                Intent intent = new Intent(BluetoothService.this, RemoteActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(BluetoothService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                Log.d("NOTIFY_UPDATE", "update PN");
                getNotificationManager().notify(FOREGROUND_NOTIFICATION_ID, builder.build());
            }
        }
    };

    /**
     * The monitor is added first so ticks feed the foreground notification. On API 26+
     * startForegroundService requires a prompt startForeground, which onStartCommand makes.
     */
    public void setForeground(Context context) {
        addMotorMonitor(mMotorMonitor);

        Log.i("", "Starting foreground service");

        // start an intent
        Intent intent = new Intent(this, getClass());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            startService(intent);
        }
    }

    /**
     * Each start re-posts the foreground notification with the current run time. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundServiceNotification());

        return Service.START_STICKY;
    }

    /**
     * Splits seconds for the plural resources, each count used both as quantity and as format
     * argument: 125 gives 2 minutes and 5 seconds.
     */
    private String generateRunTimeStr(int totalSeconds, boolean isToUpperCase) {
        int valMinutes = totalSeconds / 60;
        int valSeconds = totalSeconds % 60;
        String s = getResources().getQuantityString(R.plurals.minute_display, valMinutes, valMinutes) + " "
                + getResources().getQuantityString(R.plurals.second_display, valSeconds, valSeconds);

        if (isToUpperCase) {
            s = s.toUpperCase();
        }

        return s;
    }
}
