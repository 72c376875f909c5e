/*
 * Runs the remote-control screen for a motor reached over Bluetooth. It binds to BluetoothService
 * and registers as both its motor monitor and its Bluetooth status monitor, then mirrors those
 * callbacks in a countdown display, a start/stop button and a top bar that reacts to the
 * connection state. Button taps run the service's start or stop call on an IO thread, and on
 * success the result is recorded as startTime or stopTime in App.sharedPref. A preference listener
 * watches stopTime and drives a snackbar that counts the time since the motor stopped, while a
 * minutes/seconds dialog stores the chosen duration as runTime. Lifecycle hooks put the service
 * into background mode while the screen is visible and foreground mode on stop, and disconnecting
 * clears the stored keys, unbinds and finishes.
 */
package com.pelriria.seahorseremote.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the service's motor monitor, its link status monitor and its own preference listener.
 * Most view changes go through the runOnUiThread helpers further down, so the callbacks can post
 * updates no matter which thread calls them.
 */
public class RemoteActivity extends AppCompatActivity implements BluetoothService.IMotorMonitor, BluetoothService.IBluetoothStatusMonitor, SharedPreferences.OnSharedPreferenceChangeListener {
    private View mRootView;
    private ProgressBar mProgressBar;
    private TextView mTextMinutes;
    private TextView mTextSeconds;
    private Button mButtonSwitcher;
    private Button mButtonSet;
    private QMUITopBar mTopBar;
    private QMUIAlphaImageButton mDisconnectBtn;
    /**
     * Handle of the endless pulse on the top-bar title while the link is down; it is null whenever
     * no pulse is running.
     */
    private YoYo.YoYoString animation;

    private final static String TITLE = "Connected to Seahorse";
    private final static String TITLE_DISCONNECT = "Disconnect from Seahorse";
    private final static String TITLE_DISCONNECTED = "Seahorse out of range or off";
    private final static String MESSAGE_DISCONNECT = "Do you want to disconnect from your Seahorse? If you do, the app will no longer automatically connect to your Seahorse until you connect to it again manually.";
    private final static String LABEL_OK = "OK";
    private final static String LABEL_RECONNECTED = "Reconnected to Seahorse, please try again.";
    private final static String LABEL_START = "Start";
    private final static String LABEL_STOP = "Stop";
    private final static String LABEL_COMMUNICATION_ERROR = "There was an error communicating with the Seahorse, please try again.";
    private final static String LABEL_POSITIVE = "Set";
    private final static String LABEL_NEGATIVE = "Cancel";
    private final static String PICKER_TITLE = "Select minutes and seconds";
    private final static String PICKER_MESSAGE = "Cannot select a time greater than 59 minutes and 59 seconds.";
    private final static String PROGRESS_TITLE = "Connecting to your Seahorse, please wait...";

    private final static String MESSAGE_BLUETOOTH_WARNING = "Bluetooth is turned off. Please turn Bluetooth on to connect to your Seahorse.";
    private Snackbar mBluetoothWarningBar;
    private Boolean mIsBluetoothEnabled;

    // declare motor status variable
    private Boolean mIsMotorRunning;

    // declare bluetooth service instance
    private BluetoothService mBluetoothService;

    // decalre service is bound
    private boolean isServiceBound = false;

    // tone
    private ToneGenerator mToneGen = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);

    // service connection
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bind is to BluetoothService, so its binder is cast to the service's
            // ServiceBinder to reach the service object itself.
            BluetoothService.ServiceBinder binder = (BluetoothService.ServiceBinder) service;
            mBluetoothService = binder.getService();
            isServiceBound = true;

            // Callbacks only arrive after the monitors below are added, so the buttons are first
            // set from the service's current state: the motor's, and a link that is down.
            if (mBluetoothService.isMotorRunning()) {
                setMotorRunningUI();
            } else {
                setMotorStoppedUI();
            }
            if (!mBluetoothService.isConnected()) {
                updateUIWhenConnectionChanged(false);
            }

            mBluetoothService.addMotorMonitor(RemoteActivity.this);
            mBluetoothService.addBluetoothStatusMonitor(RemoteActivity.this);
            // Puts the service into background mode while this screen is visible; onStop switches
            // it back to foreground mode.
            mBluetoothService.setBackground();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches both monitors, then drops the reference and the flag so that the lifecycle
            // hooks guarded by isServiceBound skip the service.
            mBluetoothService.removeMotorMonitor(RemoteActivity.this);
            mBluetoothService.removeBluetoothStatusMonitor(RemoteActivity.this);

            mBluetoothService = null;
            isServiceBound = false;
        }
    };

    /**
     * Stays true unless doDisconnect clears it, so the onStop that follows a user disconnect
     * leaves the service out of foreground mode.
     */
    private boolean mIsToSetServiceForeground = true;

    // do initialisation of ui
    private void doInitUI() {
        //init top bar
        mTopBar = findViewById(R.id.top_bar);
        mTopBar.setTitle(TITLE);
        //general right button for settings
        mTopBar.addRightImageButton(R.drawable.ic_settings_white_24dp, 0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSettings();
            }
        });
        mDisconnectBtn = mTopBar.addLeftImageButton(R.drawable.ic_close_white_24dp, 0);
        mDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDisconnect();
            }
        });

        mRootView = findViewById(R.id.remote_activity);
        // Indefinite, so it stays on screen until updateBluetoothStatus reports that Bluetooth is
        // on again.
        mBluetoothWarningBar = Snackbar.make(mRootView, MESSAGE_BLUETOOTH_WARNING, Snackbar.LENGTH_INDEFINITE);

        mTextMinutes = findViewById(R.id.text_minutes);
        mTextSeconds = findViewById(R.id.text_seconds);

        // set on click for switcher
        mButtonSwitcher = findViewById(R.id.button_switcher);
        mButtonSwitcher.setOnClickListener(mButtonSwitcherClicked);

        // set on click for button to set time
        mButtonSet = findViewById(R.id.button_set);
        mButtonSet.setOnClickListener(mButtonSetClicked);

        mProgressBar = findViewById(R.id.progressBar);
        // Shows the stored run time, or App.DEFAULT_RUNTIME when none has been saved; a runTime of
        // 125 shows 02:05.
        updateTimerDisplay(App.sharedPref.getInt("runTime", App.DEFAULT_RUNTIME));

        // This snackbar must exist before onCreate calls setMotorStoppedCounter, which shows or
        // dismisses it. Its RESET action removes stopTime, and the preference listener then calls
        // setMotorStoppedCounter(-1) to stop the count and hide the bar.
        mMotorStoppedCounterSnackbar = Snackbar.make(findViewById(R.id.remote_activity), "not started", Snackbar.LENGTH_INDEFINITE);
        mMotorStoppedCounterSnackbar.setAction("RESET", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.sharedPref.edit().remove("stopTime").apply();
            }
        });

    }

    private Disposable mMotorStoppedCounterDisposable;
    private Snackbar mMotorStoppedCounterSnackbar;

    // start counting length of time since stopped
    private void setMotorStoppedCounter(final long motorStopTime) {
        if (mMotorStoppedCounterDisposable != null && !mMotorStoppedCounterDisposable.isDisposed()) {
            mMotorStoppedCounterDisposable.dispose();
        }
        if (motorStopTime < 0) {
            mMotorStoppedCounterSnackbar.dismiss();
        } else {
            mMotorStoppedCounterSnackbar.setText("00:00:00 since motor stopped");
            mMotorStoppedCounterSnackbar.show();
            mMotorStoppedCounterDisposable = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            // Elapsed whole seconds since the stored wall-clock stop time. For
                            // example, 3725 s gives 01 hours (/3600), 02 minutes ((%3600)/60) and
                            // 05 seconds (%60), shown as 01:02:05.
                            int seconds = (int) ((System.currentTimeMillis() - motorStopTime) / 1000);
                            if (seconds < 60 * 60 * 24) { // restrict to only one day
                                String hours = String.format(Locale.US, "%02d", seconds / 3600);
                                String mins = String.format(Locale.US, "%02d", (seconds % 3600) / 60);
                                String secs = String.format(Locale.US, "%02d", (seconds % 60));
                                mMotorStoppedCounterSnackbar.setText(hours + ":" + mins + ":" + secs + " since motor stopped");
                            } else {
                                // Past one day the key is dropped. The listener then calls this
                                // method with -1, which disposes this ticker and dismisses the
                                // bar.
                                App.sharedPref.edit().remove("stopTime").apply();
                            }
                        }
                    });
        }
    }

    // do bind service
    private void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed. Setup finishes later in
        // onServiceConnected, so isServiceBound stays false until then.
        Intent intent = new Intent(this, BluetoothService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        doInitUI();
        doBindService();
        // Resumes the since-stopped counter from a stored stopTime, or hides it on the -1 default.
        // The listener is registered afterwards, so later changes to the key keep the counter in
        // step.
        setMotorStoppedCounter(App.sharedPref.getLong("stopTime", -1));
        App.sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Until the bind completes isServiceBound is false and this is skipped; onServiceConnected
        // calls setBackground itself in that case.
        if (isServiceBound) mBluetoothService.setBackground();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (isServiceBound) mBluetoothService.setBackground();
    }

    @Override
    protected void onStop() {
        // Hands this activity to the service when the screen is left, unless doDisconnect has
        // cleared the flag and unbound the service.
        if (isServiceBound && mIsToSetServiceForeground) {
            mIsToSetServiceForeground = true;
            mBluetoothService.setForeground(RemoteActivity.this);
        }

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        App.sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        // Disposes the since-stopped ticker and releases the tone generator created when the field
        // was initialised.
        if (mMotorStoppedCounterDisposable != null) mMotorStoppedCounterDisposable.dispose();
        mToneGen.release();

        // Skipped after doDisconnect, which has already unbound and cleared the flag, so
        // unbindService runs only once for each bind.
        if (isServiceBound) {
            mBluetoothService.removeMotorMonitor(this);
            mBluetoothService.removeBluetoothStatusMonitor(this);

            mBluetoothService = null;
            isServiceBound = false;
            unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    /**
     * Shared by the top-bar close button and the back key, so going back always asks for
     * confirmation first; the beep plays before the dialog opens.
     */
    private void popDisconnect() {
        mToneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
        // do disconnect
        new AlertDialog.Builder(this)
                .setTitle(TITLE_DISCONNECT)
                .setMessage(MESSAGE_DISCONNECT)
                .setPositiveButton(LABEL_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doDisconnect();
                    }
                })
                .setNegativeButton(LABEL_NEGATIVE, null)
                .create().show();
    }

    private void goSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.remote_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the same confirmation as popDisconnect, but without the beep.
        if (item.getItemId() == R.id.option_disconnect) {
            // do disconnect
            new AlertDialog.Builder(this)
                    .setTitle(TITLE_DISCONNECT)
                    .setMessage(MESSAGE_DISCONNECT)
                    .setPositiveButton(LABEL_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doDisconnect();
                        }
                    })
                    .setNegativeButton(LABEL_NEGATIVE, null)
                    .create().show();
            return true;
        } else if (item.getItemId() == R.id.option_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return false;
    }

    private void doDisconnect() {
        Log.d("TIME_CHANGED", "remove start & stop time");
        // Clearing runTime makes later displays fall back to App.DEFAULT_RUNTIME. Removing a
        // stopTime that is present fires the preference listener, which hides the since-stopped
        // counter.
        App.sharedPref.edit()
                .remove("defaultMacAddress")
                .remove("startTime")
                .remove("stopTime")
                .remove("runTime")
                .apply();
        // The service is disconnected and its notification removed before unbinding, because the
        // reference is cleared right after.
        if (isServiceBound) {
            mBluetoothService.disconnect();
            mBluetoothService.removeNotification();
            mBluetoothService.removeMotorMonitor(this);
            mBluetoothService.removeBluetoothStatusMonitor(this);

            unbindService(mServiceConnection);
            isServiceBound = false;
            mBluetoothService = null;
        }

        // Keeps the onStop that finish() triggers from calling setForeground.
        mIsToSetServiceForeground = false;

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; only the dialog's OK leads to finish,
        // through doDisconnect.
        popDisconnect();
    }

    // handle changes in motor status
    @Override
    public void updateMotorStatus(Boolean isRunning, int secondsLeft) {
        Log.d("mIsMotorRunning", "" + mIsMotorRunning);
        Log.d("CALL_BACK", "updateMotorStatus isRunning=" + isRunning + ", secondsLeft=" + secondsLeft);
        // There are three cases. TRUE redraws the countdown and the running UI on every report, so
        // an enabled Stop button pulses each time. FALSE redraws only when it compares unequal to
        // the last recorded status, and setMotorStoppedUI then replaces secondsLeft with the
        // stored run time. Null only refreshes the countdown.
        if (Boolean.TRUE.equals(isRunning)) {
            updateTimerDisplay(secondsLeft);
            setMotorRunningUI();
        }
        else if (Boolean.FALSE.equals(isRunning)) {
            if (isRunning != mIsMotorRunning) {
                updateTimerDisplay(secondsLeft);
                setMotorStoppedUI();
            }
        }
        else {
            updateTimerDisplay(secondsLeft);
        }

        // Recorded last, so the FALSE branch compares against the previous report and not the
        // current one.
        mIsMotorRunning = isRunning;
    }

    @Override
    public void updateBluetoothStatus(boolean isOn) {
        Log.d("CALL_BACK", "updateBluetoothStatus isOn=" + isOn);
        mIsBluetoothEnabled = isOn;

        // The indefinite warning bar is shown while Bluetooth is off and dismissed once it is back
        // on.
        if (isOn) {
            mBluetoothWarningBar.dismiss();
        } else {
            mBluetoothWarningBar.show();
        }
    }

    @Override
    public void updateSeahorseConnectionStatus(BluetoothService.SeahorseConnectionStatus status) {
        Log.d("CALL_BACK", "updateSeahorseConnectionStatus status=" + status);
        // RECONNECTED is handled the same way as CONNECTED; any other status leaves the UI
        // unchanged.
        switch (status) {
            case SEAHORSE_CONNECTED:
                updateUIWhenConnectionChanged(true);
                break;
            case SEAHORSE_DISCONNECTED:
                updateUIWhenConnectionChanged(false);
                break;
            case SEAHORSE_RECONNECTED:
                updateUIWhenConnectionChanged(true);
                break;
            default:
                break;
        }
    }


    // set button switcher and button set UI when motor is running
    public void setMotorRunningUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonSwitcher.setText(LABEL_STOP);
                // The pulse runs only when the button is enabled, so a disabled button changes its
                // label without animating. The set button is removed from the layout while the
                // motor runs.
                if (mButtonSwitcher.isEnabled()) {
                    YoYo.with(Techniques.Pulse)
                            .duration(750)
                            .playOn(mButtonSwitcher);
                }
                mButtonSet.setVisibility(View.GONE);
            }
        });
    }

    // set button switcher and button set UI when motor is stopped
    public void setMotorStoppedUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonSwitcher.setText(LABEL_START);
                mButtonSet.setVisibility(View.VISIBLE);
                // Resets the countdown to the stored run time, so after a stop the display shows
                // the full duration rather than the seconds that were left.
                updateTimerDisplay(App.sharedPref.getInt("runTime", App.DEFAULT_RUNTIME));
            }
        });
    }

    /**
     * Splits seconds into two-digit fields; for example, 125 gives 02 and 05. The strings are
     * built on the calling thread, and only the setText calls are posted to the UI thread.
     */
    private void updateTimerDisplay(int seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;
        final String minsStr = String.format(Locale.US, "%02d", mins);
        final String secsStr = String.format(Locale.US, "%02d", secs);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextMinutes.setText(minsStr);
                mTextSeconds.setText(secsStr);
            }
        });
    }

    private void updateUIWhenConnectionChanged(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View topTitle = mTopBar.setTitle((isConnected) ? TITLE : TITLE_DISCONNECTED);
                mDisconnectBtn.setEnabled(isConnected);
                // setTitle returns the title view that the pulse targets. Any running pulse is
                // stopped first, and a new endless pulse starts only when none was running and the
                // link is down.
                if (animation != null) {
                    animation.stop();
                    animation = null;
                } else if (!isConnected) {
                    animation = YoYo.with(Techniques.Pulse)
                        .repeat(Animation.INFINITE)
                        .duration(750)
                        .playOn(topTitle);
                }
                // The set button needs both a live link and a service report that the motor should
                // be stopped, so a null report keeps it disabled. Without a service, only the link
                // state decides.
                mButtonSwitcher.setEnabled(isConnected);
                if (mBluetoothService != null)
                    mButtonSet.setEnabled(Boolean.FALSE.equals(mBluetoothService.isMotorSupposedRunning()) && isConnected);
                else
                    mButtonSet.setEnabled(isConnected);
            }
        });
    }

    private View.OnClickListener mButtonSwitcherClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // start animation
            YoYo.with(Techniques.Shake)
                    .duration(750)
                    .playOn(view);

            // isMotorSupposedRunning has three outcomes: TRUE stops the motor, FALSE starts it,
            // and null shows the communication error without contacting the motor.
            if (Boolean.TRUE.equals(mBluetoothService.isMotorSupposedRunning())) {
                // motor supposed running
                // stop the motor
                mToneGen.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT, 150);
                // The call runs on the IO scheduler and its result comes back on the main thread.
                // doOnSubscribe sits after observeOn, so it runs on this click thread when
                // subscribe is called: it shows the progress bar and disables the button until
                // doOnComplete restores both.
                mBluetoothService.tryStopMotor(true).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // disable the button
                        mProgressBar.setVisibility(View.VISIBLE);
                        view.setEnabled(false);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        view.setEnabled(true);
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isSuccess) throws Exception {
                        if (isSuccess) {
                            Log.d("TIME_CHANGED", "set stop time 0");
                            // Writing stopTime fires the preference listener, which starts the
                            // since-stopped counter; startTime is removed in the same edit.
                            App.sharedPref.edit()
                                    .remove("startTime")
                                    .putLong("stopTime", System.currentTimeMillis()).apply();
                            // update UI
                            setMotorStoppedUI();
                        } else {
                            Log.d("ChangeMotor", "failed to stop motor");
                            Snackbar.make(mRootView, LABEL_COMMUNICATION_ERROR, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            } else if (Boolean.FALSE.equals(mBluetoothService.isMotorSupposedRunning())) {
                // motor supposed stopped
                // start the motor
                mToneGen.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 150);
                mBluetoothService.tryStartMotor().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // disable the button
                                mProgressBar.setVisibility(View.VISIBLE);
                                view.setEnabled(false);
                            }
                        })
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                view.setEnabled(true);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean isSuccess) throws Exception {
                                if (isSuccess) {
                                    Log.d("TIME_CHANGED", "set start time 0");
                                    // Removing stopTime makes the preference listener dismiss the
                                    // since-stopped counter.
                                    App.sharedPref.edit()
                                            .remove("stopTime")
                                            .putLong("startTime", System.currentTimeMillis()).apply();
                                    // update UI
                                    setMotorRunningUI();
                                } else {
                                    Log.d("ChangeMotor", "failed to start motor");
                                    Snackbar.make(mRootView, LABEL_COMMUNICATION_ERROR, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });

            } else {
                Snackbar.make(mRootView, LABEL_COMMUNICATION_ERROR, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private View.OnClickListener mButtonSetClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // create dialog builder
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_sec_min_picker, null);
            final EditText editTextMinutes = dialogView.findViewById(R.id.edittext_min);
            final EditText editTextSeconds = dialogView.findViewById(R.id.edittext_sec);
            final AlertDialog dialog = new AlertDialog.Builder(RemoteActivity.this)
                    .setTitle(PICKER_TITLE)
                    .setMessage(PICKER_MESSAGE)
                    .setView(dialogView)
                    .setPositiveButton(LABEL_POSITIVE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reached only while the watcher has left this button enabled. That
                            // requires the seconds field to parse and the total to lie between 1
                            // and App.MAX_SECS; an empty minutes field counts as 0.
                            String minuteStr = editTextMinutes.getText().toString();
                            String secondStr = editTextSeconds.getText().toString();
                            int minutes = 0;
                            if (!minuteStr.equals("") && !minuteStr.equals(null)) {
                                minutes = Integer.parseInt(minuteStr);
                            }
                            int seconds = Integer.parseInt(secondStr);
                            // For example, 1 minute and 30 seconds store a runTime of 90 and show
                            // 01:30.
                            seconds = minutes * 60 + seconds;

                            mButtonSwitcher.setEnabled(true);

                            App.sharedPref.edit().putInt("runTime", seconds).apply();
                            updateTimerDisplay(seconds);
                        }
                    })
                    .setNegativeButton(LABEL_NEGATIVE, null)
                    .create();

            // enable the positive button only for a valid time
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after an edit in either field and re-checks both. An unparsable minutes
                    // field, or an empty or unparsable seconds field, disables Set. Otherwise the
                    // combined total must be above 0 and at most App.MAX_SECS, so 0 minutes and 0
                    // seconds is rejected.
                    int minutes = 0;
                    int seconds = 0;
                    String minuteStr = editTextMinutes.getText().toString();
                    String secondStr = editTextSeconds.getText().toString();
                    if (!minuteStr.equals("") && !minuteStr.equals(null)) {
                        try {
                            minutes = Integer.parseInt(minuteStr);
                        } catch (NumberFormatException e) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            return;
                        }
                    }
                    try {
                        seconds = Integer.parseInt(secondStr);
                    } catch (NumberFormatException e) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        return;
                    }

                    seconds += minutes * 60;

                    if (seconds > App.MAX_SECS || seconds <= 0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            };
            // A single watcher serves both fields, because validity depends on the pair of values.
            editTextMinutes.addTextChangedListener(watcher);
            editTextSeconds.addTextChangedListener(watcher);

            // start dialog
            dialog.show();
            // Done after show(), because an AlertDialog creates its buttons only when shown. Set
            // stays disabled until the first valid edit.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only stopTime drives the counter, and a removed key reads as -1, which hides it. With no
        // break, a stopTime change also continues into the log line of the startTime case.
        switch (s) {
            case "stopTime":
                long stopTime = sharedPreferences.getLong(s, -1);
                setMotorStoppedCounter(stopTime);
                Log.d("TIME_CHANGED", "stopTime->" + stopTime);
            case "startTime":
                Log.d("TIME_CHANGED", "startTime->" + sharedPreferences.getLong(s, -1));
                break;
        }
    }
}
