/*
 * Stand-in for the pen, a device that can't be had here, and for the parts of Bluetooth that
 * Robolectric does not play. Its shadows send the broadcasts a phone sends (Bluetooth switched
 * on, discovery and the devices it finds, bond-state changes after createBond and removeBond),
 * keep the RFCOMM server sockets the app opens, and let closing one end a waiting accept, as on a
 * device. A pen connects to the server socket the app listens on, as the remote device, and
 * speaks the pen's side of the app's two protocols: the LivePen2 session (requests for its info,
 * status and settings files, a notification when it holds strokes, the strokes in chunks, their
 * deletion, and files written to it) and the DP-201 OBEX push of a strokes file. The strokes are
 * the bytes a run gives it.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PenStandIn {
    /** Status codes the pen answers with. */
    public static final int OK = 0x00, UNKNOWN_CMD = 0x03, OBJECT_NOT_FOUND = 0x04, OBJECT_REFUSED = 0x09;
    private static final int CHUNK = 256;
    private static final int DISPLAY_BYTES = 69 * 2;
    private static final long TOTAL_MEMORY = 4 * 1024 * 1024;

    private static final List<PenStandIn> pens = new CopyOnWriteArrayList<>();
    private static final List<PenStandIn> inRange = new CopyOnWriteArrayList<>();
    private static final List<BluetoothServerSocket> servers = new CopyOnWriteArrayList<>();

    public final BluetoothDevice device;
    public final boolean dp201;
    /** What the pen tells of itself. */
    public volatile long penId = (7L << 32) + 4242;
    public volatile String firmware = "2.1.7";
    public volatile int battery = 87;
    public volatile boolean encryption;
    /** Its settings, which settings.json writes change. */
    public volatile String name;
    public volatile long time;
    public volatile int disconnectTime = 120;
    public volatile int notifyMemThrshld = 80;
    public volatile boolean leftHand;
    /** Files the app asked the pen for, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();
    /** Files written to the pen, by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The name of the file a DP-201 pushes. */
    public volatile String fileName = "strokes.pgc";
    /** A LivePen2 holds its strokes transfer after this many bytes until resume(); -1 never. */
    public volatile int pauseAfter = -1;
    public volatile boolean strokesDeleted;
    public volatile boolean connected;

    private volatile byte[] strokes;
    private InputStream fromApp;
    private OutputStream toApp;
    private Thread thread;
    private int pendingType;
    private byte[] pendingPayload;
    /** The app's next request is already read into pendingType and pendingPayload. */
    private boolean requestRead;

    public static PenStandIn livePen2(String address, String name) {
        return new PenStandIn(address, name, false);
    }

    public static PenStandIn dp201(String address, String name) {
        return new PenStandIn(address, name, true);
    }

    private PenStandIn(String address, String name, boolean dp201) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.dp201 = dp201;
        Device shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setCreatedBond(true);
        pens.add(this);
    }

    /** Found by a discovery from now on. */
    public PenStandIn inRange() {
        inRange.add(this);
        return this;
    }

    /** Already paired with the phone. */
    public PenStandIn bonded() {
        ((Device) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
        setBonded(device, true);
        return this;
    }

    /** Strokes written on paper; a connected LivePen2 tells the app it holds them. */
    public void holdStrokes(byte[] strokes) throws IOException {
        this.strokes = strokes;
        strokesDeleted = false;
        if (connected && !dp201) {
            notifyData();
        }
    }

    public byte[] strokes() {
        return strokes;
    }

    /** Connects to the RFCOMM server the app listens on, as the app's remote device. */
    public void connect() throws IOException {
        BluetoothServerSocket server = listeningServer();
        BluetoothSocket socket = ((ServerSocket) Shadow.extract(server)).deviceConnected(device);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        fromApp = link.getOutputStreamSink();
        toApp = link.getInputStreamFeeder();
        connected = true;
        thread = new Thread(() -> {
            try {
                if (dp201) {
                    push();
                } else {
                    serve();
                }
            } catch (IOException | InterruptedException e) {
                // switched off or out of range
            } finally {
                connected = false;
                try {
                    toApp.close();
                } catch (IOException e) {
                }
            }
        }, "pen " + name);
        thread.start();
    }

    /** Ends the connection, as switching the pen off does. */
    public void switchOff() throws InterruptedException {
        if (thread != null) {
            thread.interrupt();
            thread.join(5000);
        }
    }

    /** Waits for the pen to end its part (a DP-201 after its push, a LivePen2 when switched off). */
    public void awaitDisconnect() throws InterruptedException {
        thread.join(20000);
    }

    /** Whether the app has an RFCOMM server socket open for pens. */
    public static boolean appListens() {
        for (BluetoothServerSocket server : servers) {
            if (!((ServerSocket) Shadow.extract(server)).closed) {
                return true;
            }
        }
        return false;
    }

    private static BluetoothServerSocket listeningServer() throws IOException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = servers.size() - 1; i >= 0; i--) {
                if (!((ServerSocket) Shadow.extract(servers.get(i))).closed) {
                    return servers.get(i);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new IOException("The app listens for no pen");
    }

    // LivePen2: messages of a type byte, a 16-bit length and the payload

    private void serve() throws IOException {
        readFully(7); // hello: type 0, length 4, the four magic bytes
        send(1, new byte[0]);
        if (strokes != null) {
            notifyData();
        }
        while (requestRead || read()) {
            requestRead = false;
            if (pendingType != 0x02) {
                send(6, status(UNKNOWN_CMD));
                continue;
            }
            byte[] payload = pendingPayload;
            String file = new String(payload, 1, payload.length - 2, StandardCharsets.UTF_8);
            if (payload[0] == 0) {
                get(file);
            } else if (payload[0] == 1) {
                put(file);
            } else if (payload[0] == 2) {
                delete(file);
            } else {
                send(6, status(UNKNOWN_CMD));
            }
        }
    }

    private void notifyData() throws IOException {
        long usedPercent = strokes == null ? 0 : strokes.length * 100L / TOTAL_MEMORY;
        send(9, json(new String[] { "getData", "memThresh" },
                new Object[] { strokes != null, usedPercent >= notifyMemThrshld ? usedPercent : 0 }));
    }

    private void get(String file) throws IOException {
        requested.add(file);
        byte[] data;
        if (file.equals("info.json")) {
            data = json(new String[] { "btAddr", "totalMem", "vid", "pid", "fwVersion", "id" },
                    new Object[] { Long.parseLong(device.getAddress().replace(":", ""), 16), TOTAL_MEMORY, 0x1d50, 0x0201, firmware, penId });
        } else if (file.equals("status.json")) {
            byte[] held = strokes;
            long used = held == null ? 0 : held.length;
            data = json(new String[] { "battery", "usedMem", "memFull", "encrOn", "hasCA" },
                    new Object[] { battery, used, used >= TOTAL_MEMORY, encryption, false });
        } else if (file.equals("settings.json")) {
            data = json(new String[] { "btOn", "btDisc", "name", "time", "notifyMemThrshld", "disconnectTime", "leftHand" },
                    new Object[] { true, false, name, time, notifyMemThrshld, disconnectTime, leftHand });
        } else if (file.equals("strokes.stf2")) {
            data = strokes;
        } else {
            data = null;
        }
        if (data == null) {
            send(6, status(OBJECT_NOT_FOUND));
            return;
        }
        send(6, status(OK));
        send(7, new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
        boolean isStrokes = data == strokes;
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            if (isStrokes) {
                awaitResume(offset);
            }
            send(5, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK)));
            if (!read()) {
                return;
            }
            if (pendingType != 6 || pendingPayload[0] != 0) {
                requestRead = pendingType != 6; // the app stopped the transfer; anything but a status is its next request
                return;
            }
        }
        send(4, status(OK));
    }

    private synchronized void awaitResume(int offset) throws IOException {
        while (pauseAfter >= 0 && offset >= pauseAfter) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("switched off");
            }
        }
    }

    public synchronized void resume() {
        pauseAfter = -1;
        notifyAll();
    }

    private void delete(String file) throws IOException {
        if (file.equals("strokes.stf2") && strokes != null) {
            strokes = null;
            strokesDeleted = true;
            send(6, status(OK));
        } else {
            send(6, status(OBJECT_NOT_FOUND));
        }
    }

    private void put(String file) throws IOException {
        if (!file.equals("display.bin") && !file.equals("settings.json") && !file.equals("fw.bin")) {
            send(6, status(OBJECT_REFUSED));
            return;
        }
        send(6, status(OK));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (read()) {
            if (pendingType == 5) {
                content.write(pendingPayload);
                send(6, status(OK));
            } else if (pendingType == 8) {
                send(4, status(store(file, content.toByteArray())));
                return;
            } else {
                send(6, status(OBJECT_REFUSED));
                return;
            }
        }
    }

    private int store(String file, byte[] content) {
        if (file.equals("display.bin") && content.length != DISPLAY_BYTES || content.length == 0) {
            return OBJECT_REFUSED;
        }
        if (file.equals("settings.json")) {
            try {
                JSONObject settings = new JSONObject(new String(content, 0, content.length - 1, StandardCharsets.UTF_8));
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("name")) {
                        name = settings.getString(key);
                    } else if (key.equals("time")) {
                        time = settings.getLong(key);
                    } else if (key.equals("disconnectTime")) {
                        disconnectTime = settings.getInt(key);
                    } else if (key.equals("notifyMemThrshld")) {
                        notifyMemThrshld = settings.getInt(key);
                    } else {
                        return OBJECT_REFUSED;
                    }
                }
            } catch (JSONException e) {
                return OBJECT_REFUSED;
            }
        }
        files.put(file, content);
        return OK;
    }

    /** Reads the app's next message into pendingType and pendingPayload; false at the end of the link. */
    private boolean read() throws IOException {
        int type = fromApp.read();
        if (type < 0) {
            return false;
        }
        byte[] length = readFully(2);
        pendingType = type;
        pendingPayload = readFully(((length[0] & 0xff) << 8) | (length[1] & 0xff));
        return true;
    }

    private synchronized void send(int type, byte[] payload) throws IOException {
        toApp.write(new byte[] { (byte) type, (byte) (payload.length >> 8), (byte) payload.length });
        toApp.write(payload);
        toApp.flush();
    }

    private static byte[] status(int code) {
        return new byte[] { (byte) code };
    }

    /** A JSON file as the pen keeps it: UTF-8, ended by a zero byte. */
    private static byte[] json(String[] keys, Object[] values) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keys.length; i++) {
                object.put(keys[i], values[i]);
            }
            return (object.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // DP-201: OBEX packets of an opcode, a 16-bit length counting the whole packet, and headers

    private void push() throws IOException, InterruptedException {
        byte[] data = strokes;
        sendPacket(0x80, new byte[] { 0x10, 0x00, 0x04, 0x00 }); // connect: OBEX 1.0, 1 KB packets
        expect(0xA0);
        byte[] fileNameBytes = (fileName + "\0").getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(header(0x01, fileNameBytes));
        int offset = 0;
        while (data.length - offset > CHUNK) {
            headers.write(header(0x48, Arrays.copyOfRange(data, offset, offset + CHUNK)));
            sendPacket(0x02, headers.toByteArray());
            expect(0x90);
            headers.reset();
            offset += CHUNK;
        }
        headers.write(header(0x49, Arrays.copyOfRange(data, offset, data.length)));
        sendPacket(0x82, headers.toByteArray());
        expect(0xA0); // answered once the app has stored the file, and so deleted here
        strokes = null;
        strokesDeleted = true;
        sendPacket(0x81, new byte[0]);
        expect(0xA0);
    }

    private static byte[] header(int id, byte[] value) {
        byte[] header = new byte[value.length + 3];
        header[0] = (byte) id;
        header[1] = (byte) (header.length >> 8);
        header[2] = (byte) header.length;
        System.arraycopy(value, 0, header, 3, value.length);
        return header;
    }

    private void sendPacket(int opcode, byte[] body) throws IOException {
        toApp.write(header(opcode, body));
        toApp.flush();
    }

    private void expect(int responseCode) throws IOException {
        byte[] head = readFully(3);
        readFully(((head[1] & 0xff) << 8 | (head[2] & 0xff)) - 3);
        if ((head[0] & 0xff) != responseCode) {
            throw new IOException("Unexpected OBEX response " + (head[0] & 0xff));
        }
    }

    private byte[] readFully(int count) throws IOException {
        byte[] bytes = new byte[count];
        int read = 0;
        while (read < count) {
            int n = fromApp.read(bytes, read, count - read);
            if (n < 0) {
                throw new IOException("link closed");
            }
            read += n;
        }
        return bytes;
    }

    // Bluetooth as a phone plays it

    /** Ends a discovery the app started, as the adapter does after its scan time. */
    public static void finishDiscovery() {
        Adapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.endDiscovery();
    }

    /** Forgets all pens and server sockets; the app's own stop ends its listening. */
    public static void reset() throws InterruptedException {
        for (PenStandIn pen : pens) {
            pen.switchOff();
        }
        pens.clear();
        inRange.clear();
        servers.clear();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void setBonded(BluetoothDevice device, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
        ((Adapter) Shadow.extract(adapter)).setBondedDevices(devices);
    }

    private static void bondChanged(BluetoothDevice device, int previous, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Override
        @Implementation
        protected boolean enable() {
            boolean enabled = super.enable();
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            return enabled;
        }

        @Override
        @Implementation
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (PenStandIn pen : inRange) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, pen.device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, pen.name));
            }
            return started;
        }

        @Override
        @Implementation
        protected boolean cancelDiscovery() {
            endDiscovery();
            return true;
        }

        void endDiscovery() {
            if (isDiscovering()) {
                super.cancelDiscovery();
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }

        @Override
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String serviceName, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(serviceName, uuid);
            servers.add(socket);
            return socket;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Override
        @Implementation
        protected boolean createBond() {
            boolean started = super.createBond();
            if (started) {
                setBonded(realDevice, true);
                bondChanged(realDevice, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
                bondChanged(realDevice, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
            }
            return started;
        }

        @Override
        @Implementation
        protected boolean removeBond() {
            boolean removed = super.removeBond();
            if (removed) {
                setCreatedBond(true); // the pen takes a new pairing
                setBonded(realDevice, false);
                bondChanged(realDevice, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
            }
            return removed;
        }
    }

    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        private volatile Thread acceptor;
        volatile boolean closed;

        @Override
        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            acceptor = Thread.currentThread();
            try {
                return super.accept(timeout);
            } finally {
                acceptor = null;
            }
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
            Thread waiting = acceptor;
            if (waiting != null) {
                waiting.interrupt();
            }
        }
    }
}
