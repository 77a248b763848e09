/*
 * Runs the Wi-Fi-only and beacon-only locate modes against the server process, and runs
 * BeaconScanner and BlueprintCollectScanner on their own. setUp starts the server, and start()
 * marks the key state valid before building, resuming and starting the manager; tearDown closes
 * the manager and stops the server. Wi-Fi input is the scan list set on the shadow WifiManager
 * before start, while beacons come from advertise() called between polls. Tests that loop over
 * RADIO_MODES close the previous manager first, so only one manager talks to the server at a time.
 */
package com.norralin.naturelib;

import static com.norralin.naturelib.NatureTestSupport.advertise;
import static com.norralin.naturelib.NatureTestSupport.app;
import static com.norralin.naturelib.NatureTestSupport.close;
import static com.norralin.naturelib.NatureTestSupport.keyCheckPassedByTest;
import static com.norralin.naturelib.NatureTestSupport.newManager;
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** The Wi-Fi only and iBeacon only locate modes, and beacon collecting. */
@RunWith(RobolectricTestRunner.class)
public class RadioLocateTest {
    /**
     * The manager is created for floor 2, and fixes are checked to carry it as their area.
     */
    private static final int FLOOR = 2;

    private final NatureTestSupport.Recorder recorder = new NatureTestSupport.Recorder();
    private Application app;
    private ShituLocationManager manager;

    @Before
    public void setUp() throws Exception {
        app = app();
        startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        close(manager);
    }

    private void start(int type) throws ReflectiveOperationException {
        // The key check needs setUp's server process to be running, since it waits for the check
        // to settle on 1.
        keyCheckPassedByTest(app);
        manager = newManager(app, FLOOR, type, recorder);
        manager.onResume();
        manager.start();
    }

    private void scanFinds(int... levels) {
        List<ScanResult> results = new ArrayList<>();
        // One result is made per level, all at 2412 with the index as the last address digit, so
        // this handles at most ten levels.
        for (int i = 0; i < levels.length; i++) {
            results.add(ShadowScanResult.newInstance("ap" + i, "aa:bb:cc:dd:ee:0" + i, "", levels[i], 2412));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    @Test
    public void wifiOnlyLocatesFromTheScan() throws Exception {
        // Three access points are found: y is the count of entries the server received, so a y of
        // 2 means the -90 one is left out.
        scanFinds(-55, -70, -90);
        start(ShituLocationManager.LOC_WIFI_ONLY);
        waitFor("a fix", () -> !recorder.locations.isEmpty(), null);

        Position fix = recorder.locations.get(0);
        assertTrue(fix.isWifiPosition());
        assertEquals(2f, fix.getY(), 0f);
        assertEquals(FLOOR, fix.getArea());
        // The first status heard is STATUS_FIRST_RELIABLE_LOCATE.
        assertEquals(ShituLocationListener.STATUS_FIRST_RELIABLE_LOCATE, (int) recorder.statuses.get(0));

        // starting again restarts the scan; the scan lock is still released once at the end
        manager.start();
        close(manager);
        manager = null;
        // No Wi-Fi lock may stay held after the double start and the close.
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void wifiOnlyWithNothingUsableIsNotInTheBuilding() throws Exception {
        // Both levels are below what the mode uses, so nothing is sent, no location arrives, and
        // ERROR_NOT_IN_BUILDING is reported.
        scanFinds(-90, -95);
        start(ShituLocationManager.LOC_WIFI_ONLY);
        waitFor("error 17", () -> recorder.errors.contains(ShituLocationListener.ERROR_NOT_IN_BUILDING), null);
        assertTrue(recorder.locations.isEmpty());
    }

    @Test
    public void iBeaconOnlyLocatesFromTheBeacons() throws Exception {
        start(ShituLocationManager.LOC_IBEACON_ONLY);
        // Minors 1 and 2 are advertised on each poll, and a y of 2 shows both beacons reached the
        // server.
        waitFor("a fix from two beacons", () -> recorder.locations.stream().anyMatch(p -> p.getY() == 2f),
                () -> advertise(app, -70, 1, 2));
        // Beacon fixes report isWifiPosition() as true too.
        assertTrue(recorder.locations.get(0).isWifiPosition());
        assertTrue(recorder.statuses.contains(ShituLocationListener.STATUS_FIRST_RELIABLE_LOCATE));
    }

    /**
     * The two radio-only modes, looped over by the two tests below.
     */
    private static final int[] RADIO_MODES = {ShituLocationManager.LOC_WIFI_ONLY, ShituLocationManager.LOC_IBEACON_ONLY};

    @Test
    public void repliesThatGiveNoPositionAreSkipped() throws Exception {
        scanFinds(-55);
        // The key check must run before shortReplyServer, which stops the server process the check
        // needs.
        keyCheckPassedByTest(app);
        AtomicInteger dataPackets = new AtomicInteger();
        try (ServerSocket server = shortReplyServer(dataPackets)) {
            for (int type : RADIO_MODES) {
                // The first round closes a null manager, which only stops a server that is already
                // stopped. The counter is reset so each mode must send two data packets of its
                // own.
                close(manager);
                dataPackets.set(0);
                manager = newManager(app, FLOOR, type, recorder);
                manager.onResume();
                manager.start();
                // Advertising each poll feeds the beacon mode; the Wi-Fi mode uses the scan set at
                // the top.
                waitFor("a second data packet", () -> dataPackets.get() >= 2, () -> advertise(app, -70, 1));
            }
        }
    }

    @Test
    public void droppedServerIsReportedThenReconnected() throws Exception {
        scanFinds(-55);
        for (int type : RADIO_MODES) {
            // close stops both the manager and the server, so each mode gets a fresh server
            // process. errors is cleared so the error wait sees only this mode's errors.
            close(manager);
            startStandIn();
            recorder.errors.clear();
            start(type);
            Runnable advertise = () -> advertise(app, -70, 1);
            waitFor("a fix", () -> !recorder.locations.isEmpty(), advertise);
            stopStandIn();
            waitFor("error 14", () -> recorder.errors.contains(ShituLocationListener.ERROR_FAILED_TO_GET_POSITION), advertise);
            startStandIn();
            waitFor("status 5004", () -> recorder.statuses.contains(ShituLocationListener.STATUS_RECONNECT_SUCCESS), advertise);
            // Cleared so the next mode's waits can't pass on entries left by this one.
            recorder.statuses.clear();
            recorder.locations.clear();
        }
    }

    @Test
    public void beaconScannerRaisesWeakLevelsOnlyInWhatItReports() {
        BeaconScanner scanner = new BeaconScanner(app, 200, 30, -95);
        List<byte[]> reports = new CopyOnWriteArrayList<>();
        scanner.setOnRadioSignalResultListener((wifi, wifiLength, beacons, count, source) -> {
            // Only reports that carry exactly one beacon are kept.
            if (count == 1) {
                reports.add(beacons);
            }
        });
        scanner.startScan();
        try {
            // The beacon is advertised once, so a second report shows the scanner reports it again
            // in a later round.
            advertise(app, -70, 1);
            waitFor("two reports of the beacon", () -> reports.size() >= 2, null);
            for (byte[] report : reports) {
                // Every report holds 62 at byte 22 for a beacon heard at -70, so the level changes
                // in the report it sends.
                assertEquals(62, report[22]);
            }
        } finally {
            // Scanning is stopped in finally, so it ends even if an assertion fails.
            scanner.stopScan();
        }
    }

    @Test
    public void collectorHandsOnSortedCopiesOfFreshStrongBeacons() {
        BlueprintCollectScanner scanner = new BlueprintCollectScanner(app, 200, 2, -80);
        // This scanner refuses the radio-signal listener; its results come only through
        // setOnBlueprintCallback.
        assertThrows(UnsupportedOperationException.class, () -> scanner.setOnRadioSignalResultListener(null));
        List<SortedSet<Blueprint>> results = new CopyOnWriteArrayList<>();
        scanner.setOnBlueprintCallback(results::add);
        scanner.startScan();
        try {
            // Four beacons are advertised; the one at -90 is below the -80 given to the scanner
            // and is dropped.
            advertise(app, -50, 1);
            advertise(app, -70, 2);
            advertise(app, -75, 3);
            advertise(app, -90, 4);
            waitFor("two rounds of two beacons", () -> results.stream().filter(r -> r.size() == 2).count() >= 2, null);
            // Each two-beacon round starts with level -62, which is minor 2's -70 raised by 8,
            // with the weaker beacon sorted first.
            assertTrue(results.stream().filter(r -> r.size() == 2).allMatch(r -> r.first().level == -62));
            SortedSet<Blueprint> kept = results.stream().filter(r -> r.size() == 2).findFirst().get();
            List<Blueprint> sorted = new ArrayList<>(kept);
            // the weakest of the three strong enough goes; a level under -60 is raised by 8
            assertEquals(2, sorted.get(0).minor);
            assertEquals(-62, sorted.get(0).level);
            assertEquals(1, sorted.get(1).minor);
            // Minor 1 keeps its -50, because only levels under -60 are raised.
            assertEquals(-50, sorted.get(1).level);
            // Each handed-out Blueprint is a different object from every stored one, so callers
            // can't change the scanner's collection.
            for (Blueprint copy : kept) {
                assertTrue(scanner.mBeaconCollection.stream().noneMatch(stored -> stored == copy));
            }
            int seen = results.size();
            // With no more advertising, the beacons age out and a later round hands on an empty
            // set.
            waitFor("the beacons to go stale", () -> results.size() > seen && results.get(results.size() - 1).isEmpty(), null);
        } finally {
            scanner.stopScan();
        }
    }
}
