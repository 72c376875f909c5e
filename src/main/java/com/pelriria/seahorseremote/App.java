/*
 * Sets up Crashlytics crash reporting when the process starts and publishes two SharedPreferences
 * stores, preference key names and time limits as static fields for the rest of the app.
 */
package com.pelriria.seahorseremote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class App extends Application
{
    public static SharedPreferences defaultSharedPref;
    /**
     * Both stores stay null until onCreate runs. sharedPref is a separate named file opened in
     * private mode, apart from the default preference store.
     */
    public static SharedPreferences sharedPref;

    public static final int MAX_SECS = 3599;
    public static final int DEFAULT_RUNTIME = 900;

    public static final String KEY_DEFAULT_MAC = "defaultMacAddress";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_RUN_TIME = "runTime";
    public static final String KEY_STOP_TIME = "stopTime";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
}
