package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelriria.seahorseremote.Bootloader.Bootloader;
import com.pelriria.seahorseremote.bluetooth.Packets.BluetoothPacket;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Seahorse unit, the motorised device that the app drives over a Bluetooth
 * RFCOMM socket. It is a plain stand-in, not the unit's firmware: it keeps the unit's state, reads
 * the frames that the app writes (BluetoothConnection.send and sendBootloader) and answers them
 * as BluetoothConnection.receive and receiveBootloader read the replies. Under Robolectric the
 * shadows beside this file connect a socket of a device with the unit's address to it, and list
 * it in a discovery.
 */
public class SeahorseUnitStandIn {
    private static final Map<String, SeahorseUnitStandIn> UNITS = new ConcurrentHashMap<>();

    public final String address;
    public final String name;

    /* The unit's state; tests set what its sensors would read. */
    public volatile int channel;
    public volatile boolean motorRunning;
    public volatile int motorRunSeconds;
    public volatile float heading = 90f, pitch = 1.5f, roll = -2.25f, servoAngle = 12f;
    public volatile int rawMagX = 310, rawMagY = 1020, rawMagZ = 65000;
    public volatile int navHeading;
    public volatile boolean navSet, continuousHeading, continuousRawMag;

    /* The bootloader: its version, the firmware major version that the hardware takes, the flash. */
    private final int bootloaderMajor = 2, bootloaderMinor = 1;
    public volatile int hardwareMajor = 1;
    private final byte[] flash = new byte[4096];
    private int flashEnd;
    private boolean inBootloader, erased;
    private int flashAddress;

    private volatile boolean on = true;
    private volatile Link link;

    private SeahorseUnitStandIn(String address, String name, int channel) {
        this.address = address;
        this.name = name;
        this.channel = channel;
    }

    /** Puts a unit, switched on, in range of the phone. */
    public static SeahorseUnitStandIn install(String address, String name, int channel) {
        SeahorseUnitStandIn unit = new SeahorseUnitStandIn(address, name, channel);
        UNITS.put(address, unit);
        return unit;
    }

    public static void removeAll() {
        for (SeahorseUnitStandIn unit : UNITS.values()) {
            unit.dropLink();
        }
        UNITS.clear();
    }

    static SeahorseUnitStandIn find(String address) {
        return UNITS.get(address);
    }

    /** Sends ACTION_FOUND for every unit that is switched on, as a discovery does. */
    static void announceAll() {
        for (SeahorseUnitStandIn unit : UNITS.values()) {
            if (unit.on) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, unit.device()));
            }
        }
    }

    /**
     * Switched off (or out of range) the unit stops answering, and a link to it drops with the
     * ACL-disconnected broadcast for its address; switched on, it takes connections again.
     */
    public void setOn(boolean on) {
        this.on = on;
        if (!on && link != null) {
            dropLink();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        }
    }

    public boolean isConnected() {
        return link != null && !link.toApp.closed;
    }

    /** The flash as far as it has been written. */
    public synchronized byte[] image() {
        return Arrays.copyOf(flash, flashEnd);
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    synchronized Link connect() throws IOException {
        if (!on) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        dropLink();
        inBootloader = false;
        link = new Link();
        return link;
    }

    private synchronized void dropLink() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /** Reads the bytes that the app wrote, frame by frame, and answers each whole frame. */
    private synchronized void receive(Link from, byte[] bytes) {
        for (byte b : bytes) {
            char sof = inBootloader ? '[' : '{';
            char eof = inBootloader ? ']' : '}';
            if (from.escape) {
                from.frame.write(b - 16);
                from.escape = false;
            } else if (b == '~') {
                from.escape = true;
            } else if (b == sof) {
                from.frame.reset();
            } else if (b == eof) {
                byte[] frame = from.frame.toByteArray();
                from.frame.reset();
                if (inBootloader) {
                    onBootloaderFrame(frame);
                } else {
                    onFrame(frame);
                }
            } else {
                from.frame.write(b);
            }
        }
    }

    /**
     * Source 'V', destination 'U', command, length, then (but for the reset command) the channel
     * and two log-id bytes, the data and the complement of the byte sum, high byte first. The
     * sender adds the log-id bytes to the sum as signed bytes.
     */
    private void onFrame(byte[] f) {
        if (f.length < 6 || f[0] != 'V' || f[1] != 'U') {
            return;
        }
        byte command = f[2];
        boolean reset = command == BluetoothPacket.CMD_RESET;
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += (!reset && (i == 5 || i == 6)) ? f[i] : f[i] & 0xFF;
        }
        sum = ~sum;
        if (f[f.length - 2] != (byte) (sum >> 8) || f[f.length - 1] != (byte) sum) {
            return;
        }
        if (reset) {
            inBootloader = true;
            erased = false;
            return;
        }
        if (f.length < 9 || (f[4] & 0xFF) != (channel & 0xFF)) {
            return;
        }
        byte[] data = Arrays.copyOfRange(f, 7, f.length - 2);
        switch (command) {
            case BluetoothPacket.CMD_GETSTATUS:
                int flags0 = (motorRunning ? 0x01 : 0) | (navSet ? 0x10 : 0) | (continuousHeading ? 0x40 : 0);
                int flags1 = continuousRawMag ? 0x04 : 0;
                int h = Math.round(heading);
                reply(BluetoothPacket.CMD_STATUS, new byte[]{(byte) flags0, (byte) flags1, (byte) h, (byte) (h >> 8)});
                break;
            case BluetoothPacket.CMD_WF_START:
                motorRunning = true;
                motorRunSeconds = uint16(data);
                ack(command);
                break;
            case BluetoothPacket.CMD_WF_STOP:
                motorRunning = false;
                ack(command);
                break;
            case BluetoothPacket.CMD_WF_GET_HEADING:
                if (data.length > 0 && data[0] == 1) {
                    continuousHeading = true;
                }
                reply(BluetoothPacket.CMD_WF_HEADING, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putFloat(heading).putFloat(pitch).putFloat(roll).putFloat(servoAngle).array());
                break;
            case BluetoothPacket.CMD_WF_GET_RAW_MAG:
                if (data.length > 0 && data[0] == 1) {
                    continuousRawMag = true;
                }
                reply(BluetoothPacket.CMD_WF_RAW_MAG, new byte[]{(byte) rawMagX, (byte) (rawMagX >> 8),
                        (byte) rawMagY, (byte) (rawMagY >> 8), (byte) rawMagZ, (byte) (rawMagZ >> 8)});
                break;
            case BluetoothPacket.CMD_WF_SET_NAV_HEADING:
                navHeading = uint16(data);
                navSet = true;
                ack(command);
                break;
            case BluetoothPacket.CMD_WF_GET_NAV_HEADING:
                reply(BluetoothPacket.CMD_WF_NAV_HEADING, new byte[]{(byte) navHeading, (byte) (navHeading >> 8)});
                break;
            case BluetoothPacket.CMD_WF_CHAN:
                ack(command);
                channel = uint16(data);
                break;
            default:
                reply(BluetoothPacket.CMD_NACK, new byte[]{command});
        }
    }

    private static int uint16(byte[] data) {
        return data.length < 2 ? 0 : (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
    }

    private void ack(byte command) {
        reply(BluetoothPacket.CMD_ACK, new byte[]{command});
    }

    /** Source 'U', destination 'V', command, data length, data, complement of the sum. */
    private void reply(byte command, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 'U';
        f[1] = 'V';
        f[2] = command;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 2] = (byte) (~sum >> 8);
        f[f.length - 1] = (byte) ~sum;
        send('{', '}', f);
    }

    /** Destination, command, data, and a checksum byte that makes the byte sum 0xFF. */
    private void onBootloaderFrame(byte[] f) {
        if (f.length < 3) {
            return;
        }
        byte sum = 0;
        for (byte b : f) {
            sum += b;
        }
        if (sum != (byte) 0xFF) {
            bootReply('N', Bootloader.ERROR_CRC);
            return;
        }
        if (f[0] != '0') {
            bootReply('N', Bootloader.ERROR_ID);
            return;
        }
        byte[] data = Arrays.copyOfRange(f, 2, f.length - 1);
        switch (f[1] & 0xFF) {
            case 0xC5: // version
                bootReply('Y', (byte) bootloaderMajor, (byte) bootloaderMinor);
                break;
            case 0xC1: // erase, with the firmware's major and minor version
                if (data.length < 2 || data[0] != hardwareMajor) {
                    bootReply('N', Bootloader.ERROR_INVALID_FIRMWARE);
                } else {
                    Arrays.fill(flash, (byte) 0xFF);
                    flashEnd = 0;
                    erased = true;
                    bootReply('Y');
                }
                break;
            case 0xC2: // set address, high byte first
                int address = data.length < 2 ? -1 : (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                if (!erased) {
                    bootReply('N', Bootloader.ERROR_NO_ERASE);
                } else if (address < 0 || address >= flash.length) {
                    bootReply('N', Bootloader.ERROR_ADDR);
                } else {
                    flashAddress = address;
                    bootReply('Y');
                }
                break;
            case 0xC0: // data at the current address
                if (!erased) {
                    bootReply('N', Bootloader.ERROR_NO_ERASE);
                } else if (flashAddress + data.length > flash.length) {
                    bootReply('N', Bootloader.ERROR_ADDR);
                } else {
                    System.arraycopy(data, 0, flash, flashAddress, data.length);
                    flashAddress += data.length;
                    flashEnd = Math.max(flashEnd, flashAddress);
                    bootReply('Y');
                }
                break;
            case 0xC3: // run the new firmware
                inBootloader = false;
                bootReply('Y');
                break;
            default:
                bootReply('N', Bootloader.ERROR_UNKNOWN);
        }
    }

    /** Command, data and the complement of their byte sum. */
    private void bootReply(char command, byte... data) {
        byte[] f = new byte[data.length + 2];
        f[0] = (byte) command;
        System.arraycopy(data, 0, f, 1, data.length);
        byte sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) ~sum;
        send('[', ']', f);
    }

    /** Frames the bytes, each delimiter or '~' sent as '~' and the byte plus 16. */
    private void send(char sof, char eof, byte[] f) {
        Link to = link;
        if (to == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sof);
        for (byte b : f) {
            if (b == sof || b == eof || b == '~') {
                out.write('~');
                out.write(b + 16);
            } else {
                out.write(b);
            }
        }
        out.write(eof);
        to.toApp.push(out.toByteArray());
    }

    /** One connection: the bytes going to the app, and the stream the app writes to the unit. */
    class Link {
        final ToApp toApp = new ToApp();
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean escape;
        final OutputStream fromApp = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (toApp.closed || !on) {
                    throw new IOException("Broken pipe");
                }
                receive(Link.this, Arrays.copyOfRange(b, off, off + len));
            }
        };

        void close() {
            toApp.close();
        }
    }

    /** The app's input stream: what the unit has sent and the app has not read yet. */
    static class ToApp extends InputStream {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        volatile boolean closed;

        synchronized void push(byte[] bytes) {
            pending.write(bytes, 0, bytes.length);
            notifyAll();
        }

        @Override
        public synchronized int available() throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            return pending.size();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (pending.size() == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (closed) {
                throw new IOException("socket closed");
            }
            byte[] all = pending.toByteArray();
            int n = Math.min(len, all.length);
            System.arraycopy(all, 0, b, off, n);
            pending.reset();
            pending.write(all, n, all.length - n);
            return n;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
