/*
 * The device shadow attaches the unit; connect must precede the streams.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part of the unit stand-in: a Bluetooth socket whose streams reach a SeahorseUnitStandIn. It
 * takes the place of Robolectric's own socket shadow (named in robolectric.properties).
 */
@Implements(BluetoothSocket.class)
public class ShadowUnitBluetoothSocket {
    private SeahorseUnitStandIn unit;
    private SeahorseUnitStandIn.Link link;

    void attach(SeahorseUnitStandIn unit) {
        this.unit = unit;
    }

    @Implementation
    protected void connect() throws IOException {
        if (unit == null) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        link = unit.connect();
    }

    @Implementation
    protected boolean isConnected() {
        // False once the app-bound stream closes, unlike Android, which waits for close().
        return link != null && !link.toApp.closed;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (link == null) {
            throw new IOException("socket not connected");
        }
        return link.toApp;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (link == null) {
            throw new IOException("socket not connected");
        }
        return link.fromApp;
    }

    @Implementation
    protected void close() {
        if (link != null) {
            link.close();
        }
    }
}
