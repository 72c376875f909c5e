/*
 * Checks, with Robolectric, that the settings screen starts the channel at "0" and that editing
 * the channel and ticking the loud-alert box store pref_channel and pref_customVol in
 * App.defaultSharedPref.
 */
package com.pelriria.seahorseremote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.pelriria.seahorseremote.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

    @Test
    public void storesTheChannelAndTheLoudAlertWhereTheAppReadsThem() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditTextPreference channel = (EditTextPreference) settings.findPreference("pref_channel");
        CheckBoxPreference loud = (CheckBoxPreference) settings.findPreference("pref_customVol");
        assertEquals("0", channel.getText());

        // The getString fallback below is also "0", so the write is checked with "3", a value only
        // the preference could have stored.
        channel.setText("3");
        loud.setChecked(true);

        assertEquals("3", App.defaultSharedPref.getString("pref_channel", "0"));
        assertTrue(App.defaultSharedPref.getBoolean("pref_customVol", false));
    }
}
