/*
 * Static helpers shared by the test classes. They start and stop the server process and provide a
 * replacement server that answers data with too-short replies. Other helpers prepare the
 * Application with a signature and a ShituKey entry, and build fresh loaders and managers. The
 * rest feed sensor and Bluetooth input, poll with waitFor, and record listener callbacks. Only one
 * server process is held, in a static field that stopStandIn clears. waitFor idles the main looper
 * between polls, and that is what delivers callbacks posted to it. Recorder copies every callback
 * into lists that tests may read while other threads add to them.
 */
package com.norralin.naturelib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** What the tests share: the stand-in server, an app that carries a key, a device, waiting. */
final class NatureTestSupport {
    /**
     * The running server process, or null once stopStandIn has run.
     */
    private static Process standIn;

    private NatureTestSupport() {
    }

    /** Starts stubs/NatureServer.java as a child process, as the README does. */
    static void startStandIn() throws IOException {
        // The java binary of the JVM running the tests is used, so the child process runs the
        // single source file on the same runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into the output, so an error message the child prints first
        // becomes the line shown in the fail message.
        standIn = new ProcessBuilder(java, "stubs/NatureServer.java").redirectErrorStream(true).start();
        // readLine blocks until the child prints its first line, so startStandIn returns only once
        // the server reports it is listening. A null line means the child exited without printing
        // anything.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        if (line == null || !line.startsWith("NatureServer listening")) {
            fail("the stand-in did not start: " + line);
        }
    }

    static void stopStandIn() throws InterruptedException {
        if (standIn != null) {
            // Waiting for the process to exit means its port is free before a later start or bind.
            standIn.destroy();
            standIn.waitFor();
            standIn = null;
        }
    }

    /**
     * Takes the stand-in's place on the positioning port: it takes the header and heartbeats, but
     * answers each data packet with 2 bytes, which give no position. Counts the data packets.
     */
    static ServerSocket shortReplyServer(AtomicInteger dataPackets) throws Exception {
        // The server process is stopped first so this socket can take the same port.
        stopStandIn();
        ServerSocket server = new ServerSocket();
        // Address reuse must be set before bind; it lets the port be bound while closed
        // connections on it linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ShituLocationParameters.port()));
        daemon(() -> {
            // The accept loop ends when the test closes the server: accept then throws, and the
            // condition stops the loop.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // Each connection runs on its own daemon thread, so reconnects and several
                    // managers are served at the same time.
                    daemon(() -> {
                        try (socket) {
                            DataInputStream in = new DataInputStream(socket.getInputStream());
                            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                            // Every packet is a 4-byte length followed by its body. The first
                            // packet on a connection is the header; after that, a 4-byte body is
                            // taken as a heartbeat and anything else counts as data.
                            for (boolean header = true; ; header = false) {
                                // When the client closes, readInt throws EOFException, which ends
                                // this connection quietly.
                                byte[] body = new byte[in.readInt()];
                                in.readFully(body);
                                boolean data = !header && body.length != 4;
                                if (data) {
                                    dataPackets.incrementAndGet();
                                }
                                // Replies use the same framing with zero bytes: a data packet gets
                                // length 2 and two bytes, while the header and heartbeats get
                                // length 4 and four bytes.
                                out.writeInt(data ? 2 : 4);
                                out.write(new byte[data ? 2 : 4]);
                            }
                        } catch (IOException e) {
                            // the SDK closed the connection
                        }
                    });
                } catch (IOException e) {
                    // the test closed the server
                }
            }
        });
        return server;
    }

    /**
     * Daemon threads keep leftover server threads from holding the JVM open after the tests.
     */
    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** The app under test: signed, with a ShituKey in its manifest meta-data. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The package info is edited in place, and each call overwrites the signature and
        // meta-data, so repeated calls leave the same state.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("3082010a0282010100c4")};
        Bundle meta = new Bundle();
        meta.putString("ShituKey", "app-key");
        info.applicationInfo.metaData = meta;
        return app;
    }

    /** The loader is process-wide; each test starts the key check anew. */
    static ShituLocationLoader newLoader(Context context) throws ReflectiveOperationException {
        // The static field instance is set to null through reflection, so getInstance builds a new
        // loader instead of returning an earlier one.
        Field instance = ShituLocationLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ShituLocationLoader.getInstance(context);
    }

    /**
     * Runs the key check against the stand-in, which refuses it, then marks the state valid by
     * the test's own call, so that a locate job can be tested behind the check.
     */
    static void keyCheckPassedByTest(Context context) throws ReflectiveOperationException {
        ShituLocationLoader loader = newLoader(context);
        // The check settles on 1 only while the server process answers. Without it the check
        // settles on 4 and this wait fails after 25 s.
        waitFor("the key check", () -> loader.valid() == 1, null);
        // The loader's mKey field holds a ValidationState, and its valid flag is set through
        // reflection.
        Field key = ShituLocationLoader.class.getDeclaredField("mKey");
        key.setAccessible(true);
        ((ValidationState) key.get(loader)).valid = true;
    }

    /**
     * Builds a single floor; the two 100 arguments are passed as they stand, and the scale and
     * angleOffset come from the caller.
     */
    static ShituAllFloors floors(int floor, float scale, int angleOffset) {
        ShituAllFloors floors = new ShituAllFloors();
        floors.appendFloor(floor, 100, 100, scale, angleOffset);
        return floors;
    }

    /** The manager an app creates for one floor of a store, reporting to the recorder. */
    static ShituLocationManager newManager(Context context, int floor, int type, Recorder recorder) {
        // Store 7 with one floor at scale 20 and offset 0; MagneticLocateTest's step of 11 follows
        // from this scale.
        ShituLocationManager manager = ShituLocationManager.newManager(context,
                new ShituLocationParameters(7, floor, floors(floor, 20f, 0), type));
        // The listener is set before the caller runs onResume and start, so no early callback is
        // missed.
        manager.setOnLocationListener(recorder);
        return manager;
    }

    /** Closes the manager as an app does, then stops the stand-in. */
    static void close(ShituLocationManager manager) throws InterruptedException {
        if (manager != null) {
            // onPause comes before onDestroy, the order an app uses. The server process is stopped
            // even when there is no manager.
            manager.onPause();
            manager.onDestroy();
        }
        stopStandIn();
    }

    static SensorManager sensorManager(Context context) {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addSensor(Context context, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // A sensor must be added here before send() can find it through getDefaultSensor.
        shadowOf(sensorManager(context)).addSensor(sensor);
        return sensor;
    }

    static void send(Context context, int type, float... values) {
        Sensor sensor = sensorManager(context).getDefaultSensor(type);
        // The shadow delivers the event directly to every listener registered for that sensor, on
        // the calling thread, timestamped with System.nanoTime().
        shadowOf(sensorManager(context)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    static BluetoothAdapter bluetooth(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** An iBeacon advertisement as a phone receives it. */
    static byte[] iBeaconRecord(String uuid, int major, int minor) {
        // The 30 bytes are 9 fixed bytes, 16 UUID bytes, two 2-byte shorts and a final byte: 9 +
        // 16 + 4 + 1 = 30, so array() is exactly full.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15});
        String hex = uuid.replace("-", "");
        // The UUID without dashes is read two hex digits per byte. For example, "ff" parses to 255
        // and the cast stores it as -1.
        for (int i = 0; i < 32; i += 2) {
            record.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return record.putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    /** Hands the beacons to the scanners' own Bluetooth callbacks. */
    static void advertise(Context context, int rssi, int... minors) {
        BluetoothAdapter adapter = bluetooth(context);
        // The callbacks are those the scanners registered with the shadow adapter, so every
        // running scanner receives every beacon.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            for (int minor : minors) {
                // All beacons share the first UUID in BeaconScanner.UUIDS, major 10 and one
                // device; only the minor and rssi vary.
                callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, iBeaconRecord(BeaconScanner.UUIDS[0], 10, minor));
            }
        }
    }

    /** Idles the main looper while waiting, running each between the waits. */
    static void waitFor(String what, BooleanSupplier done, Runnable each) {
        long end = System.currentTimeMillis() + 25000;
        // done is checked before each round, so if it already holds, each never runs and only the
        // final idle happens.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Readings are sent first, then the looper is idled so the work they caused on the
            // main thread runs, then the thread sleeps 90 ms.
            if (each != null) {
                each.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            pause(90);
        }
        // A last idle delivers anything posted between the final check and the return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes on idling and running each for the given time. */
    static void during(long millis, Runnable each) {
        long end = System.currentTimeMillis() + millis;
        // This reuses waitFor with a clock-based condition, so its 25 s limit fails any wait
        // longer than that.
        waitFor("time to pass", () -> System.currentTimeMillis() > end, each);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Records what an app's listener hears, each position as it was when delivered. */
    static final class Recorder implements ShituLocationListener {
        /**
         * Copy-on-write lists let tests read and stream them without locking while callbacks add
         * to them from other threads.
         */
        final List<Position> locations = new CopyOnWriteArrayList<>();
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<Integer> angles = new CopyOnWriteArrayList<>();
        final List<Integer> floors = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onGetLocation(Position position) {
            // A clone is kept, so later changes to the delivered object don't alter what was
            // recorded.
            locations.add(position.clone());
        }

        @Override
        public void onGetStatus(int id) {
            statuses.add(id);
        }

        @Override
        public void onGetAngle(int angle) {
            angles.add(angle);
        }

        @Override
        public void onSwitchFloor(int floorId) {
            floors.add(floorId);
        }

        @Override
        public void onException(String message, int code) {
            errors.add(code);
        }

        boolean hasLocationFrom(byte source) {
            // Returns true if any recorded position carries the given source byte.
            return locations.stream().anyMatch(p -> p.getLocSource() == source);
        }
    }
}
