package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelriria.seahorseremote.App;
import com.pelriria.seahorseremote.BluetoothService;
import com.pelriria.seahorseremote.Host;
import com.pelriria.seahorseremote.R;
import com.pelriria.seahorseremote.activities.ConnectActivity;
import com.pelriria.seahorseremote.activities.RemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in its host, Robolectric, with the unit stand-in as the saved unit: App and the
 * manifest's launcher, ConnectActivity, start, connect to the unit and open the remote screen.
 * Prints what the two screens show. Run by the README's start command (not a test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SeahorseUnitStandIn unit = SeahorseUnitStandIn.install("00:11:22:33:44:55", "Seahorse", 0);
        App.sharedPref.edit().putString(App.KEY_DEFAULT_MAC, unit.address).apply();
        ServiceController<BluetoothService> service = Host.serviceForBinding();

        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class).setup();
        System.out.println("== ConnectActivity ==\n" + Host.texts(connect.get().findViewById(R.id.activity_connect)));

        Intent[] next = new Intent[1];
        Host.waitFor("the remote screen", 15000, () -> (next[0] = shadowOf(connect.get()).getNextStartedActivity()) != null);
        connect.pause().stop();
        ActivityController<RemoteActivity> remote = Robolectric.buildActivity(RemoteActivity.class, next[0]).setup();
        Host.waitFor("the unit's status", 15000, () -> service.get().isConnected() && service.get().isMotorRunning() == unit.motorRunning);
        System.out.println("== RemoteActivity ==\n" + Host.texts(remote.get().findViewById(R.id.remote_activity))
                + "unit: motor " + (unit.motorRunning ? "running" : "stopped") + ", heading " + unit.heading);

        remote.pause().stop().destroy();
        connect.destroy();
        service.destroy();
        SeahorseUnitStandIn.removeAll();
    }
}
