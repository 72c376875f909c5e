/*
 * Finds a Bluetooth device and connects to it through a bound BluetoothService, then opens
 * RemoteActivity. onCreate binds the service, and once it is bound the activity tries the address
 * saved after the last successful connection. The connect button starts discovery, after a
 * location-permission check where needed. mBluetoothPickerReceiver collects named devices into
 * mFoundDevices, which backs a popup list. Picking an item broadcasts DEVICE_SELECTED back to the
 * same receiver, which asks for confirmation and calls connectToDevice. That method waits on a
 * worker thread for isServiceBound before it uses mBluetoothService, and posts its results to the
 * UI thread.
 */
package com.pelriria.seahorseremote.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.popup.QMUIListPopup;
import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.R;

import java.util.ArrayList;

/**
 * The service reports Bluetooth on/off and connection changes back through the monitor interface.
 * The activity is registered as a monitor only while it is bound and started.
 */
public class ConnectActivity extends AppCompatActivity implements BluetoothService.IBluetoothStatusMonitor {
    /**
     * Ties the runtime permission request in mConnectButtonClick to its result in
     * onRequestPermissionsResult; other request codes are ignored there.
     */
    private static final int ACCESS_COARSE_LOCATION_REQ_CODE = 9003;
    private static final String MESSAGE_BLUETOOTH_WARNING = "Bluetooth is turned off. Please turn Bluetooth on to communicate with your Seahorse.";
    private static final String LABEL_CONNECTION_ERROR = "Could not connect to Seahorse. Please try again.";
    /**
     * Created once in onCreate with LENGTH_INDEFINITE, so it stays up until updateBluetoothStatus
     * dismisses it when Bluetooth comes back on.
     */
    private Snackbar mBluetoothWarningBar;
    private BluetoothService mBluetoothService;
    /**
     * Set in onServiceConnected and cleared on disconnect, binding death and onDestroy. Every use
     * of mBluetoothService is guarded by it, and the connect worker thread polls it.
     */
    private boolean isServiceBound = false;
    private Button mConnectButton;
    private View mProgressBar;
    private View mConnectTextView;
    private QMUITopBar mTopBar;
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Cleared at each connect-button press and filled by the ACTION_FOUND branch. The popup
     * adapter wraps this same list, so additions appear after notifyDataSetChanged.
     */
    private ArrayList<FoundDevice> mFoundDevices = new ArrayList<>();
    private ArrayAdapter mFoundDeviceAdapter;
    private TextView mVerTv;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == ACCESS_COARSE_LOCATION_REQ_CODE) {
            // Scanning starts only when exactly ACCESS_COARSE_LOCATION came back granted. Any
            // other result re-runs the connect-button handler, which checks the Bluetooth state
            // and the permission again, but only while the permission is held, so a denial is not
            // asked again. The handler ignores its view argument, so null is fine.
            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mBluetoothAdapter.startDiscovery();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mConnectButtonClick.onClick(null);
            }
        }
    }

    /**
     * ArrayAdapter shows each item through toString, so this wrapper controls the text of each
     * popup row.
     */
    private class FoundDevice {
        private BluetoothDevice mBtDevice;

        private FoundDevice(BluetoothDevice btDevice) {
            mBtDevice = btDevice;
        }

        @Override
        public String toString() {
            // Falls back to the hardware address when the device reports a null or empty name.
            return TextUtils.isEmpty(mBtDevice.getName()) ? mBtDevice.getAddress() : mBtDevice.getName();
        }
    }

    /**
     * Called when the first device joins mFoundDevices. Clicking a row does not connect directly.
     * It broadcasts DEVICE_SELECTED, which only reaches mBluetoothPickerReceiver while that
     * receiver is registered (onStart to onStop). Dismissing the popup cancels discovery, and the
     * resulting ACTION_DISCOVERY_FINISHED restores the connect button.
     */
    private void popFoundDeviceList() {
        mFoundDeviceAdapter = new ArrayAdapter<>(this, R.layout.found_device_item, mFoundDevices);
        final QMUIListPopup listPopup = new QMUIListPopup(this, 2, mFoundDeviceAdapter);
        final Context context = this;
        // The popup size is given in dp, 250 wide by 200 high, and converted to pixels for this
        // screen's density.
        listPopup.create(QMUIDisplayHelper.dp2px(this, 250), QMUIDisplayHelper.dp2px(this, 200), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mFoundDevices directly, because the adapter is built
                // over that list.
                FoundDevice selectedDevice = mFoundDevices.get(position);
                listPopup.dismiss();
                Intent intent = new Intent();
                intent.setAction(DEVICE_SELECTED);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, selectedDevice.mBtDevice);
                context.sendBroadcast(intent);
            }
        });
        listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mBluetoothAdapter.cancelDiscovery();
            }
        });
        listPopup.show(mConnectButton);
    }


    /**
     * Starts with the connect button shown, the progress bar hidden and the connecting text
     * removed. The attempt on the saved device is not made here. It runs from onServiceConnected,
     * because bindService only returns before the service is delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        mBluetoothWarningBar = Snackbar.make(findViewById(R.id.activity_connect), MESSAGE_BLUETOOTH_WARNING, Snackbar.LENGTH_INDEFINITE);
        mConnectButton = findViewById(R.id.button_connect);
        mConnectButton.setOnClickListener(mConnectButtonClick);
        mProgressBar = findViewById(R.id.progressBar);
        mConnectTextView = findViewById(R.id.connect_textView);
        mConnectButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mConnectTextView.setVisibility(View.GONE);
        mTopBar = findViewById(R.id.top_bar);
        mTopBar.setTitle("Seahorse Kontiki Remote");
        mTopBar.addRightImageButton(R.drawable.ic_settings_white_24dp, 0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSettings();
            }
        });
        mVerTv = findViewById(R.id.ver_tv);
        mVerTv.setText("Ver.1.6");
        if (!isServiceBound) {
            Log.d("ServiceBind", "Binding to service");
            Intent intent = new Intent(this, BluetoothService.class);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs when the user comes back to this screen. If the service is already connected or
     * reconnecting, it goes straight to RemoteActivity; otherwise it retries the saved address.
     * Nothing happens while unbound.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isServiceBound) {
            if (mBluetoothService.isConnected() || mBluetoothService.isReconnecting()) {
                startActivity(new Intent(this, RemoteActivity.class));
            } else {
                connectToDevice();
            }
        }
    }

    private void goSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * On the first start after onCreate the binding has not completed yet, so the flag is false
     * here. onServiceConnected then adds the monitor itself. On later starts this re-adds the
     * monitor that onStop removed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isServiceBound) {
            mBluetoothService.setBackground();
            mBluetoothService.addBluetoothStatusMonitor(this);
        }
        doRegisterReceivers();
    }

    @Override
    protected void onStop() {
        // Paired with doRegisterReceivers in onStart, so scan and selection events reach this
        // screen only while it is visible. Its Bluetooth warning would take the one snackbar
        // place from the visible screen's, so it leaves the status monitors too.
        doUnregisterReceivers();
        if (isServiceBound) mBluetoothService.removeBluetoothStatusMonitor(this);
        super.onStop();
    }

    /**
     * Unbinding by hand does not trigger onServiceDisconnected, so the monitor, flag and reference
     * are cleared here.
     */
    @Override
    protected void onDestroy() {
        if (isServiceBound) {
            isServiceBound = false;
            mBluetoothService.removeBluetoothStatusMonitor(this);
            unbindService(mServiceConnection);
            mBluetoothService = null;
            Log.d("ServiceBind", "Unbound from service");
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same destination as the gear button added to the top bar in onCreate.
        if (id == R.id.option_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Reads the key that the success path of connectToDevice(BluetoothDevice) writes. Without a
     * saved address it only logs, and the user has to scan.
     */
    private void connectToDevice() {
        // try to connect to default device
        String defaultMacAddress = App.sharedPref.getString("defaultMacAddress", null);
        if (defaultMacAddress != null) {
            Log.d("ServiceBind", "try to connect to " + defaultMacAddress);
            BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(defaultMacAddress);
            connectToDevice(btDevice);
        } else {
            Log.d("ServiceBind", "no defaultMac");
        }
    }

    /**
     * The channel comes from the "pref_channel" preference string, so "3" gives 3 and an unset
     * preference gives 0. The UI switches to its connecting state before the thread starts. The
     * blocking connect runs off the main thread, and all view changes are posted back with
     * runOnUiThread.
     */
    private void connectToDevice(final BluetoothDevice btDevice) {
        final int channel = Integer.parseInt(App.defaultSharedPref.getString("pref_channel", "0"));
        mProgressBar.setVisibility(View.VISIBLE);
        mConnectTextView.setVisibility(View.VISIBLE);
        mConnectButton.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms with no time limit until the service is bound. An interrupt
                // is only printed, and the loop goes on waiting.
                while (true) {
                    if (isServiceBound) {
                        break;
                    }
                    try {
                        Log.d("ServiceBind", "wait for binding");
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A true result restores the button, saves this device's address as the default
                // and opens RemoteActivity. A false result restores the button and shows a brief
                // error snackbar.
                if (mBluetoothService.connect(btDevice, channel)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mConnectTextView.setVisibility(View.GONE);
                            mConnectButton.setVisibility(View.VISIBLE);
                            App.sharedPref.edit().putString("defaultMacAddress", btDevice.getAddress()).apply();
                            Intent intent = new Intent(ConnectActivity.this, RemoteActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mConnectTextView.setVisibility(View.GONE);
                            mConnectButton.setVisibility(View.VISIBLE);
                            Snackbar.make(findViewById(R.id.activity_connect), LABEL_CONNECTION_ERROR, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Both failure callbacks undo what onServiceConnected set up. The null check covers a callback
     * arriving after onDestroy has already cleared the reference.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("ServiceBind", "Connected to service");
            BluetoothService.ServiceBinder binder = (BluetoothService.ServiceBinder) iBinder;
            mBluetoothService = binder.getService();
            isServiceBound = true;
            mBluetoothService.addBluetoothStatusMonitor(ConnectActivity.this);
            // try to connect to default device
            connectToDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mBluetoothService != null) {
                mBluetoothService.removeBluetoothStatusMonitor(ConnectActivity.this);
            }
            mBluetoothService = null;
            isServiceBound = false;
            Log.d("ServiceBind", "Disconnected to service");
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            if (mBluetoothService != null) {
                mBluetoothService.removeBluetoothStatusMonitor(ConnectActivity.this);
            }
            mBluetoothService = null;
            isServiceBound = false;
            Log.d("ServiceBind", "  Binding died");
        }
    };

    /**
     * Action string used only between the popup's item click and this activity's own receiver.
     */
    private final String DEVICE_SELECTED = "action.DEVICE_SELECTED";
    /**
     * Handles discovery results, popup selections and the start and end of discovery. It runs on
     * the main thread, so it may touch views and mFoundDevices directly.
     */
    private BroadcastReceiver mBluetoothPickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BT_RECEIVER", action);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String name = btDevice.getName();
                    String address = btDevice.getAddress();
                    boolean found = false;
                    // skip devices that are already in the list
                    for (FoundDevice device : mFoundDevices) {
                        if (device.mBtDevice.getAddress().equals(address)) {
                            found = true;
                            break;
                        }
                    }
                    // Only devices with a non-empty name are added. Unnamed devices are dropped
                    // even when their address is new.
                    if (!TextUtils.isEmpty(btDevice.getName())
                            &&!found) {
                        mFoundDevices.add(new FoundDevice(btDevice));
                        // The first device opens the popup, and later ones only refresh it. For
                        // example, the first named device makes the size 1 and opens the list; a
                        // second makes it 2 and triggers notifyDataSetChanged.
                        if (mFoundDevices.size() == 1) {
                            popFoundDeviceList();
                        } else {
                            if (mFoundDeviceAdapter != null) {
                                mFoundDeviceAdapter.notifyDataSetChanged();
                            }
                        }
                        Log.d("BT_RECEIVER", name + "->" + address + ", size=" + mFoundDevices.size());
                    }
                    break;
                case DEVICE_SELECTED:
                    // A confirmation dialog stands between picking a row and connecting. "Yes"
                    // calls the same connect path used for the saved device, and "No" only closes
                    // the dialog.
                    final BluetoothDevice selectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    new QMUIDialog.MessageDialogBuilder(ConnectActivity.this)
                            .setTitle("Connect to " + selectedDevice.getName() + "?")
                            .addAction( "Yes", new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                    connectToDevice(selectedDevice);
                                }
                            })
                            .addAction(new QMUIDialogAction(ConnectActivity.this, "No", 2,
                                    new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            }))
                            .show();
                    break;
                // While discovery runs, the connect button is repurposed as a stop button by
                // swapping its listener. ACTION_DISCOVERY_FINISHED swaps it back.
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    mConnectButton.setText("Stop scanning");
                    mConnectButton.setOnClickListener(mStopScanningButtonClick);
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    mConnectButton.setText("Connect");
                    mConnectButton.setOnClickListener(mConnectButtonClick);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    /**
     * cancelDiscovery makes the adapter send ACTION_DISCOVERY_FINISHED, which resets the button
     * text and listener.
     */
    private View.OnClickListener mStopScanningButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBluetoothAdapter.cancelDiscovery();
        }
    };

    /**
     * When Bluetooth is off and the warning is hidden, the press only shows the warning. When the
     * warning is already up, the press falls through to discovery, where startDiscovery returns
     * false and the failure is logged. From Android M on, scanning needs the location permission
     * at runtime; below M it is granted at install, so discovery starts directly.
     */
    private View.OnClickListener mConnectButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mBluetoothAdapter.isEnabled() && !mBluetoothWarningBar.isShown()) {
                mBluetoothWarningBar.show();
            } else {
                mFoundDevices.clear();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The permission is granted

                        if (!mBluetoothAdapter.startDiscovery()) {
                            Log.d("startDiscovery", "failed -" + mBluetoothAdapter.isEnabled());
                        } else {
                            Log.d("startDiscovery", "success");
                        }
                    } else {
                        // Show the permission request
                        ConnectActivity.this.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                                ACCESS_COARSE_LOCATION_REQ_CODE);
                    }
                } else {
                    mBluetoothAdapter.startDiscovery();
                }
            }
        }
    };

    /**
     * DEVICE_SELECTED is added alongside the system actions so that the popup's own broadcast
     * reaches the same receiver.
     */
    private void doRegisterReceivers() {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(DEVICE_SELECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mBluetoothPickerReceiver, filter);
    }

    /**
     * Any exception is discarded. For example, unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private void doUnregisterReceivers() {
        try {
            unregisterReceiver(mBluetoothPickerReceiver);
        } catch (Exception e) {}
    }

    /**
     * Called by the service through the monitor interface. It keeps the indefinite warning
     * snackbar in step with the adapter's on/off state.
     */
    @Override
    public void updateBluetoothStatus(boolean isBluetoothOn) {
        if (isBluetoothOn) {
            mBluetoothWarningBar.dismiss();
        } else {
            mBluetoothWarningBar.show();
        }
    }

    /**
     * This screen has no use for connection status changes beyond logging them.
     */
    @Override
    public void updateSeahorseConnectionStatus(BluetoothService.SeahorseConnectionStatus status) {
        Log.d("CALL_BACK", "updateSeahorseConnectionStatus status=" + status);
    }
}
