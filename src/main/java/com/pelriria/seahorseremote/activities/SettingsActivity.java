package com.pelriria.seahorseremote.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pelriria.seahorseremote.R;

/**
 * Settings screen, opened from the top bar and the options menu of both screens. The preferences
 * are stored in the default shared preferences, where App.defaultSharedPref reads them:
 * "pref_channel" (the unit's channel, a number kept as a string) and "pref_customVol" (the
 * 30-second alert at full notification volume).
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
