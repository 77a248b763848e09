/*
 * Drives a ShituLocationManager through the three magnetic modes as an app would, with sensors
 * added to the shadow sensor manager. Before each test a server process is started and the key
 * state is marked valid; tearDown closes the manager and stops the server. Each test builds its
 * manager through start(), then feeds readings through the runnable that waitFor calls between
 * polls, until the Recorder holds what the test asserts. Fixes come from the server over a socket,
 * while step positions come from the accelerometer swing produced by walk(). The heading field is
 * read by still() and walk() on every call, so changing it mid-test turns the walk.
 */
package com.norralin.naturelib;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static android.hardware.Sensor.TYPE_ORIENTATION;
import static android.hardware.Sensor.TYPE_PRESSURE;
import static com.norralin.naturelib.NatureTestSupport.addSensor;
import static com.norralin.naturelib.NatureTestSupport.advertise;
import static com.norralin.naturelib.NatureTestSupport.app;
import static com.norralin.naturelib.NatureTestSupport.during;
import static com.norralin.naturelib.NatureTestSupport.close;
import static com.norralin.naturelib.NatureTestSupport.keyCheckPassedByTest;
import static com.norralin.naturelib.NatureTestSupport.newManager;
import static com.norralin.naturelib.NatureTestSupport.send;
import static com.norralin.naturelib.NatureTestSupport.shortReplyServer;
import static com.norralin.naturelib.NatureTestSupport.startStandIn;
import static com.norralin.naturelib.NatureTestSupport.stopStandIn;
import static com.norralin.naturelib.NatureTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** The three magnetic locate modes, as an app runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MagneticLocateTest {
    /**
     * The manager is created for this floor, and the server's fixes and floor switches are
     * asserted against it.
     */
    private static final int FLOOR = 3;

    private final NatureTestSupport.Recorder recorder = new NatureTestSupport.Recorder();
    private Application app;
    private ShituLocationManager manager;
    /**
     * Heading in degrees, sent as the first orientation value by still() and walk().
     */
    private volatile float heading = 90;

    @Before
    public void setUp() throws Exception {
        app = app();
        // Each type must be added before send() can find a default sensor for it, and before the
        // manager starts listening.
        for (int type : new int[] {TYPE_MAGNETIC_FIELD, TYPE_ACCELEROMETER, TYPE_ORIENTATION, TYPE_PRESSURE}) {
            addSensor(app, type);
        }
        startStandIn();
        // The key state is made valid before any manager is built, so the locate job runs.
        keyCheckPassedByTest(app);
    }

    @After
    public void tearDown() throws Exception {
        // close also stops the server process, even when a test never built a manager.
        close(manager);
    }

    private void start(int type) {
        manager = newManager(app, FLOOR, type, recorder);
        // onResume comes before start, the order an app uses.
        manager.onResume();
        manager.start();
    }

    /** One reading of each sensor of a phone held flat and still. */
    private void still() {
        // The phone reads as flat: the heading with zero pitch and roll, gravity only on z, and a
        // fixed magnetic vector.
        send(app, TYPE_ORIENTATION, heading, 0, 0);
        send(app, TYPE_PRESSURE, 1013f);
        send(app, TYPE_ACCELEROMETER, 0, 0, 9.81f);
        send(app, TYPE_MAGNETIC_FIELD, 20f, -5f, -40f);
    }

    /** Readings of a walking phone: the acceleration swings once every 600 ms. */
    private void walk() {
        // The phase is the position within a 600 ms cycle of the wall clock. For example, at 150
        // ms into the cycle the phase is π/2, so z peaks at 13.81. With the 90 ms pause in
        // waitFor, each cycle receives several samples.
        double phase = 2 * Math.PI * (System.currentTimeMillis() % 600) / 600.0;
        send(app, TYPE_ORIENTATION, heading, 0, 0);
        send(app, TYPE_ACCELEROMETER, 0, 0, (float) (9.81 + 4 * Math.sin(phase)));
    }

    private List<Position> steps() {
        // Only positions marked as local steps are kept, which leaves out the server fixes.
        return recorder.locations.stream().filter(Position::isLocalStepPosition).collect(Collectors.toList());
    }

    /**
     * Compares the last two step positions, so it needs at least two steps to have been recorded.
     */
    private void assertLastStepMoved(float dx, float dy) {
        List<Position> steps = steps();
        Position before = steps.get(steps.size() - 2);
        Position after = steps.get(steps.size() - 1);
        assertEquals(dx, after.getX() - before.getX(), 0.01f);
        assertEquals(dy, after.getY() - before.getY(), 0.01f);
    }

    @Test
    public void magneticOnlyLocatesThenFollowsSteps() {
        start(ShituLocationManager.LOC_MAG_ONLY);
        waitFor("two fixes", () -> recorder.locations.size() >= 2, this::still);

        Position first = recorder.locations.get(0);
        // The first two fixes report radii 40 and then 30, and the first two statuses are 400 and
        // then 200.
        assertEquals(40, first.getRadius());
        assertEquals(30, recorder.locations.get(1).getRadius());
        assertEquals(List.of(400, 200), recorder.statuses.subList(0, 2));
        assertTrue(first.isNaturePosition());
        // the stand-in answers x = samples in the window, y = radio entries (none here)
        assertTrue(first.getX() >= NatureLocationCore.minClusterWidth);
        assertEquals(0f, first.getY(), 0f);
        assertEquals(FLOOR, first.getArea());
        // The first angle reported is the heading sent by still(), which is 90.
        assertEquals(90, (int) recorder.angles.get(0));

        // Without new fixes for 3.5 s, each step is reported; a step is 0.55 of the floor's scale.
        during(4000, () -> send(app, TYPE_ORIENTATION, heading, 0, 0));
        waitFor("two steps east", () -> steps().size() >= 2, this::walk);
        // A step is 0.55 × the scale of 20 given by NatureTestSupport.floors, which is 11. A
        // heading of 90 moves the step along +x.
        assertLastStepMoved(11f, 0f);
        heading = 180;
        // The count is taken before the turn, so the wait needs two new steps, and the last of
        // them is made at heading 180.
        int before = steps().size();
        waitFor("two steps south", () -> steps().size() >= before + 2, this::walk);
        // A heading of 180 moves the step along +y by the same 11.
        assertLastStepMoved(0f, 11f);
    }

    @Test
    public void magneticWithWifiSendsTheScanAndSwitchesFloor() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Three access points at -50, -70 and -90 are set before start, so the first scan already
        // finds them.
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(
                ShadowScanResult.newInstance("a", "aa:bb:cc:dd:ee:01", "", -50, 2412),
                ShadowScanResult.newInstance("b", "aa:bb:cc:dd:ee:02", "", -70, 5180),
                ShadowScanResult.newInstance("c", "aa:bb:cc:dd:ee:03", "", -90, 2437))));
        start(ShituLocationManager.LOC_MAG_WIFI);
        // The server answers y as the number of radio entries it received. A y of 2 means only two
        // of the three access points were sent, and the -90 one is left out.
        waitFor("a fix that carries the two usable access points",
                () -> recorder.locations.stream().anyMatch(p -> p.getY() == 2f), this::still);
        // The server's area makes the manager report a switch to FLOOR exactly once.
        assertEquals(List.of(FLOOR), recorder.floors);
    }

    @Test
    public void magneticWithIBeaconSendsTheBeacons() {
        start(ShituLocationManager.LOC_MAG_IBEACON);
        // Beacons are advertised on every poll with minors 1, 2 and 3 at -70. A y of 3 means all
        // three reached the server.
        waitFor("a fix that carries the three beacons", () -> recorder.locations.stream().anyMatch(p -> p.getY() == 3f), () -> {
            still();
            advertise(app, -70, 1, 2, 3);
        });
    }

    @Test
    public void heartbeatTakesTheServersArea() throws Exception {
        // The magnetic-only manager is a SocketLocationManager, whose connect, floor and
        // sendHeartbeat are used directly here.
        SocketLocationManager socket = (SocketLocationManager) newManager(app, FLOOR, ShituLocationManager.LOC_MAG_ONLY, recorder);
        manager = socket;
        socket.connect();
        // The floor is set to one the server won't answer, so the heartbeat reply's area triggers
        // a switch back to FLOOR.
        socket.floor = FLOOR + 1;
        socket.sendHeartbeat();
        waitFor("the floor switch", () -> !recorder.floors.isEmpty(), null);
        assertEquals(List.of(FLOOR), recorder.floors);
        assertEquals(FLOOR, socket.floor);

        // With the server gone, sendHeartbeat throws PositionInvalidException instead of
        // returning.
        stopStandIn();
        assertThrows(PositionInvalidException.class, socket::sendHeartbeat);
    }

    @Test
    public void replyThatGivesNoPositionIsSkipped() throws Exception {
        AtomicInteger dataPackets = new AtomicInteger();
        // shortReplyServer stops the server process and binds its port itself. try-with-resources
        // closes it before tearDown runs.
        try (ServerSocket server = shortReplyServer(dataPackets)) {
            start(ShituLocationManager.LOC_MAG_ONLY);
            // A second data packet shows the manager went on sending after a reply too short to
            // give a position.
            waitFor("a second data packet", () -> dataPackets.get() >= 2, this::still);
        }
    }

    @Test
    public void droppedServerIsReportedThenReconnected() throws Exception {
        start(ShituLocationManager.LOC_MAG_ONLY);
        waitFor("a fix", () -> !recorder.locations.isEmpty(), this::still);
        // still() keeps feeding readings, so the manager keeps sending and notices the lost
        // connection.
        stopStandIn();
        waitFor("error 14", () -> recorder.errors.contains(ShituLocationListener.ERROR_FAILED_TO_GET_POSITION), this::still);
        // Restarting the server on the same port lets the manager reconnect and report
        // STATUS_RECONNECT_SUCCESS.
        startStandIn();
        waitFor("status 5004", () -> recorder.statuses.contains(ShituLocationListener.STATUS_RECONNECT_SUCCESS), this::still);
    }
}
