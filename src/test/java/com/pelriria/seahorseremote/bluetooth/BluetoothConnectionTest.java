package com.pelriria.seahorseremote.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;
import com.pelriria.seahorseremote.bluetooth.Packets.CMD_WF_CHAN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/** The frame rules: stuffing of '{', '}' and '~', the length byte and the two CRC bytes. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static BluetoothConnection connected(byte[] incoming, ByteArrayOutputStream outgoing) {
        BluetoothConnection connection = new BluetoothConnection();
        ReflectionHelpers.setField(connection, "mmInStream", new ByteArrayInputStream(incoming));
        ReflectionHelpers.setField(connection, "mmOutStream", outgoing);
        connection.setState(BluetoothConnection.STATE_CONNECTED);
        return connection;
    }

    @Test
    public void sentFramesAreStuffedAndEndWithTheComplementOfTheSum() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BluetoothConnection connection = connected(new byte[0], out);

        // Channel 0x7E7B goes out as the data bytes 0x7B, 0x7E, on channel byte 0x7D.
        connection.send(new CMD_WF_CHAN(0x7E7B), context, 1, 0x7D);

        assertArrayEquals(new byte[]{'{', 'V', 'U', (byte) 0x9B, 5, '~', (byte) 0x8D, 1, 0,
                '~', (byte) 0x8B, '~', (byte) 0x8E, (byte) 0xFD, 0x3D, '}'}, out.toByteArray());

        // The log ID goes out low byte first: 0x0150 as 0x50, 0x01.
        out.reset();
        connection.send(new CMD_WF_CHAN(1), context, 0x0150, 0);
        assertArrayEquals(new byte[]{0x50, 0x01}, Arrays.copyOfRange(out.toByteArray(), 6, 8));

        // 504 data bytes, one of them stuffed, leave no room for the closing '}'.
        byte[] full = new byte[504];
        full[0] = '{';
        assertFalse(connection.send((byte) 0x21, full, full.length, context, new Date()));

        connection.setState(BluetoothConnection.STATE_CONNECTION_LOST);
        assertFalse(connection.send(new CMD_WF_CHAN(1), context, 2, 0));
    }

    @Test
    public void receivedFramesAreUnstuffedAndFilteredByCommand() {
        byte[] frames = {'{', 'U', 'V', (byte) 0xA1, 0, 1, 2, '}',
                '{', 'U', 'V', BluetoothPacket.CMD_ACK, 2, '~', (byte) 0x8B, '~', (byte) 0x8D, 3, 4, '}'};
        BluetoothPacket ack = connected(frames, new ByteArrayOutputStream()).receive(1000, BluetoothPacket.CMD_ACK);
        assertEquals(BluetoothPacket.CMD_ACK, ack.getCommand());
        assertArrayEquals(new byte[]{'{', '}'}, ack.getData());

        // A stuffed pair split between two reads is still joined.
        BluetoothConnection connection = connected(new byte[0], new ByteArrayOutputStream());
        ReflectionHelpers.setField(connection, "mmInStream", new ByteArrayInputStream(Arrays.copyOfRange(frames, 8, 20)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 6));
            }
        });
        assertArrayEquals(new byte[]{'{', '}'}, connection.receive(1000, context).getData());

        // Two frames that arrive in one read are both kept.
        connection = connected(frames, new ByteArrayOutputStream());
        assertEquals((byte) 0xA1, connection.receive(1000, context).getCommand());
        assertArrayEquals(new byte[]{'{', '}'}, connection.receive(1000, context).getData());

        // Under six bytes between the delimiters is no frame.
        assertNull(connected(new byte[]{'{', 'U', 'V', 0x41, 0, 1, '}'}, new ByteArrayOutputStream()).receive(300, context));
    }
}
