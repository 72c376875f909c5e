package com.pelriria.seahorseremote.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.Host;
import com.pelriria.seahorseremote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.SeahorseUnitStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private ServiceController<BluetoothService> service;
    private ActivityController<ConnectActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        SeahorseUnitStandIn.removeAll();
    }

    @Test
    public void launchShowsTitleVersionAndConnectAndBindsTheService() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        service = Host.serviceForBinding();
        screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity activity = screen.get();

        String shown = Host.texts(activity.findViewById(R.id.activity_connect));
        assertTrue(shown, shown.contains("Seahorse Kontiki Remote"));
        assertTrue(shown, shown.contains("Ver.1.6"));
        assertEquals("Connect", ((Button) activity.findViewById(R.id.button_connect)).getText().toString());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
