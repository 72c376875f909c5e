/*
 * Sockets find their unit by address; unknown addresses make connect fail.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Part of the unit stand-in: a device whose address belongs to a SeahorseUnitStandIn carries the
 * unit's name, and its RFCOMM sockets connect to the unit.
 */
@Implements(BluetoothDevice.class)
public class ShadowUnitBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected String getName() {
        SeahorseUnitStandIn unit = SeahorseUnitStandIn.find(device.getAddress());
        return unit != null ? unit.name : super.getName();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int port) {
        return socketToUnit();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Ignores the UUID, unlike Android, which resolves it by SDP.
        return socketToUnit();
    }

    private BluetoothSocket socketToUnit() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowUnitBluetoothSocket) Shadow.extract(socket)).attach(SeahorseUnitStandIn.find(device.getAddress()));
        return socket;
    }
}
