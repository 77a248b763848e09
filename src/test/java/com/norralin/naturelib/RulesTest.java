/*
 * Tests the rules the locate jobs rest on, without a server. These cover calibration progress in
 * CalibratorJudger and sensor registration failures in Sensors. They also cover the light sensor
 * across pause and resume, the PeakDetector step rules and the 400 ms gap between counted steps.
 * The rest check the 24-byte position reply and the byte layouts of the header, the data bundle
 * and the packed Wi-Fi entries. Sensor input goes through the shadow SensorManager, and packets
 * are read with ByteBuffer in its default big-endian order, so each assertion fixes a field to its
 * offset.
 */
package com.norralin.naturelib;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static android.hardware.Sensor.TYPE_ORIENTATION;
import static com.norralin.naturelib.NatureTestSupport.addSensor;
import static com.norralin.naturelib.NatureTestSupport.app;
import static com.norralin.naturelib.NatureTestSupport.floors;
import static com.norralin.naturelib.NatureTestSupport.pause;
import static com.norralin.naturelib.NatureTestSupport.send;
import static com.norralin.naturelib.NatureTestSupport.sensorManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.norralin.data.ByteReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensorManager;

/** Calibration, and the rules the locate jobs rest on: steps, replies and packets. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * app() also sets the signature and key meta-data, but no key check runs in these tests.
     */
    private final Application app = app();

    @Test
    public void calibrationRegistersItsSensorsAndFinishesAfterEightSwings() {
        // Both sensors are added before onResume, which registers the judger as listener on each.
        Sensor gyroscope = addSensor(app, TYPE_GYROSCOPE);
        Sensor magnetometer = addSensor(app, TYPE_MAGNETIC_FIELD);
        CalibratorJudger judger = new CalibratorJudger(app);
        judger.onResume();
        assertTrue(shadowOf(sensorManager(app)).hasListener(judger, gyroscope));
        assertTrue(shadowOf(sensorManager(app)).hasListener(judger, magnetometer));

        // an accuracy change may come before the app sets its listener
        judger.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);

        List<Float> progress = new CopyOnWriteArrayList<>();
        List<String> finished = new CopyOnWriteArrayList<>();
        judger.setOnCalibrationListener(new OnCalibrationListener() {
            @Override
            public void onCalibrating(float value) {
                progress.add(value);
            }

            @Override
            public void onLowAccuracy() {
            }

            @Override
            public void onHighAccuracy() {
            }

            @Override
            public void onFinish() {
                finished.add("done");
            }
        });
        judger.startCalibration();
        for (int swing = 0; swing < 8; swing++) {
            // Each swing goes 6, 0, -3, 0 on the x axis, and eight swings are sent.
            for (float x : new float[] {6f, 0f, -3f, 0f}) {
                send(app, TYPE_GYROSCOPE, x, 0f, 0f);
            }
        }
        // After eight swings onFinish has not run yet; one more zero reading completes the
        // calibration.
        assertTrue(finished.isEmpty());
        send(app, TYPE_GYROSCOPE, 0f, 0f, 0f);

        assertEquals(8, progress.size());
        // Progress rises by 1/8 per swing, from 0.125 to 1 over the eight reports.
        assertEquals(0.125f, progress.get(0), 0f);
        assertEquals(1f, progress.get(7), 0f);
        assertEquals(List.of("done"), finished);
    }

    /** An app's own sensor set: the accelerometer alone. */
    @MetaInfo("acc")
    static final class AccelerometerOnly extends Sensors implements SensorEventListener {
        /**
         * Holds the sensor types reported as failed, in the order they were reported.
         */
        final List<Integer> failed = new ArrayList<>();

        AccelerometerOnly(Context context) {
            super(context);
            // Registers this object as the listener that Sensors delivers events to.
            registerSensorEventListener(this);
        }

        @Override
        public void onGetSensorError(String info, int sensorType) {
            failed.add(sensorType);
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    @Test
    public void sensorsThatCantBeRegisteredAreReportedByTheirType() {
        addSensor(app, TYPE_ACCELEROMETER);
        AccelerometerOnly sensors = new AccelerometerOnly(app);
        // Every registration is forced to fail, and the flag is restored in finally even if
        // onResume throws.
        shadowOf(sensorManager(app)).setForceListenersToFail(true);
        try {
            sensors.onResume();
        } finally {
            shadowOf(sensorManager(app)).setForceListenersToFail(false);
        }
        // All five types are reported in this order, including sensors never added here, so
        // Sensors tries each of them whatever this subclass uses.
        assertEquals(List.of(TYPE_MAGNETIC_FIELD, TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE, TYPE_ORIENTATION, TYPE_GYROSCOPE),
                sensors.failed);
    }

    /** A magnetic-only manager on a phone with the key sensors. */
    private NatureLocationCore magneticManager() {
        // These three sensors are added before the manager is built for store 1, floor 1 at scale
        // 20.
        for (int type : new int[] {TYPE_MAGNETIC_FIELD, TYPE_ACCELEROMETER, TYPE_ORIENTATION}) {
            addSensor(app, type);
        }
        return (NatureLocationCore) ShituLocationManager.newManager(app,
                new ShituLocationParameters(1, 1, floors(1, 20f, 0), ShituLocationManager.LOC_MAG_ONLY));
    }

    @Test
    public void pauseReleasesTheLightSensorAndResumeTakesItAgain() {
        Sensor light = addSensor(app, Sensor.TYPE_LIGHT);
        NatureLocationCore manager = magneticManager();
        ShadowSensorManager sensors = shadowOf(sensorManager(app));
        manager.onResume();
        // The light sensor listener is taken on resume, dropped on pause and taken again on the
        // next resume.
        assertTrue(sensors.hasListener(manager, light));
        manager.onPause();
        assertFalse(sensors.hasListener(manager, light));
        manager.onResume();
        assertTrue(sensors.hasListener(manager, light));
        manager.onPause();
    }

    /** Feeds cycles of the given values, one sample every spacing milliseconds. */
    private static List<Integer> steps(float[] cycle, long spacing, int cycles) {
        PeakDetector detector = new PeakDetector();
        List<Integer> counts = new ArrayList<>();
        detector.setListener(counts::add);
        // The clock starts at 1,000,000 and moves by spacing before each sample. For example, the
        // 4-sample swing at 150 ms lasts 600 ms.
        long time = 1_000_000;
        for (int i = 0; i < cycles; i++) {
            for (float value : cycle) {
                detector.update(value, time += spacing);
            }
        }
        return counts;
    }

    @Test
    public void stepDetectorCountsStepSizedSwingsAtWalkingPace() {
        float[] swing = {10f, 12f, 10f, 8f};
        // the first two valleys only anchor the count: one is too old, one has no peak before it
        assertEquals(List.of(1, 2, 3), steps(swing, 150, 5));
        // The same swing at 300 ms spacing, a 1.2 s cycle, counts no steps because it is too slow.
        assertEquals(List.of(), steps(swing, 300, 5));
        // A swing of only ±0.15 counts no steps because it is too small.
        assertEquals(List.of(), steps(new float[] {10f, 10.15f, 10f, 9.85f}, 150, 5));
    }

    @Test
    public void stepsWithin400MillisecondsAreIgnored() {
        NatureLocationCore core = magneticManager();
        // The second call comes within 400 ms of the first, so stepCount stays at 1.
        core.onStatus(1);
        core.onStatus(2);
        assertEquals(1, core.stepCount);
        pause(450);
        // After 450 ms the next call counts, bringing stepCount to 2.
        core.onStatus(3);
        assertEquals(2, core.stepCount);
    }

    @Test
    public void positionReadsTheTwentyFourByteReplyAndRejectsOthers() {
        // The 24 bytes are the int rule at offset 0, the short area at 4, floats x, y and distance
        // at 6, 10 and 14, two flag bytes at 18 and 19, and the float angle at 20.
        byte[] reply = ByteBuffer.allocate(24).putInt(37).putShort((short) -2).putFloat(12.5f).putFloat(-3.25f)
                .putFloat(1.5f).put((byte) 'n').put((byte) 2).putFloat(-12.9f).array();
        Position position = new Position(reply);
        assertEquals(37, position.getRule());
        assertEquals(-2, position.getArea());
        assertEquals(12.5f, position.getX(), 0f);
        assertEquals(-3.25f, position.getY(), 0f);
        assertEquals(1.5f, position.getDistance(), 0f);
        assertTrue(position.isRelocateMatch());
        assertTrue(position.isNaturePosition());
        // -12.9 comes back as -12, so the angle is truncated toward zero rather than rounded to
        // -13.
        assertEquals(-12, position.getServerAngle());
        // equal positions hash alike, whatever their angle, radius and source
        Position turned = position.clone();
        turned.mAngle = 90;
        turned.mRadius = 5;
        turned.setLocSource(Position.LOC_SOURCE_STEP);
        assertEquals(position, turned);
        assertEquals(position.hashCode(), turned.hashCode());

        // Only exactly 24 bytes are accepted. null also gives IllegalArgumentException rather than
        // a NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> new Position(new byte[23]));
        assertThrows(IllegalArgumentException.class, () -> new Position(new byte[25]));
        assertThrows(IllegalArgumentException.class, () -> new Position((byte[]) null));
        // readShort is big-endian: the bytes 3 and 4 at offset 2 give 0x0304, which is 772.
        assertEquals(0x0304, ByteReader.readShort(new byte[] {1, 2, 3, 4, 5, 6}, 2));
    }

    @Test
    public void headerPacksTheSeventyFourBytes() {
        // The MAC comes from the shadow WifiManager's connection info.
        String mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        ByteBuffer header = new PositionHeader(app, 7, 1.5f, -2.5f, (short) 3, 2).toByteBuffer();

        // The fields are the length, 4 bytes of id, two floats, a short, a byte, the SDK int, 17
        // MAC bytes and 34 model bytes. That is 4+4+4+4+2+1+4+17+34 = 74, and the leading int is
        // 70, the bytes after itself.
        assertEquals(74, header.capacity());
        assertEquals(70, header.getInt(0));
        assertEquals(7, header.getInt(4));
        assertEquals(1.5f, header.getFloat(8), 0f);
        assertEquals(-2.5f, header.getFloat(12), 0f);
        assertEquals(3, header.getShort(16));
        assertEquals(2, header.get(18));
        assertEquals(Build.VERSION.SDK_INT, header.getInt(19));
        // copyOf pads the MAC and the model with zero bytes to their fixed widths, and cuts them
        // if they are longer.
        assertArrayEquals(Arrays.copyOf(mac.getBytes(StandardCharsets.US_ASCII), 17), Arrays.copyOfRange(header.array(), 23, 40));
        assertArrayEquals(Arrays.copyOf(Build.MODEL.getBytes(StandardCharsets.US_ASCII), 34), Arrays.copyOfRange(header.array(), 40, 74));
    }

    @Test
    public void dataBundlePacksSamplesLightWifiAndBeacons() {
        float[][] sensors = new float[6][];
        for (int i = 0; i < 6; i++) {
            // Each array holds three values, but only the first two are packed, so the 99 never
            // appears.
            sensors[i] = new float[] {i + 0.5f, i + 1.5f, 99f};
        }
        // 12 bytes is one packed Wi-Fi entry, and one Blueprint packs to 23 bytes.
        byte[] wifi = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] beacons = new Blueprint(12, 345).getBytes();
        ShituSocketDataBundle bundle = new ShituSocketDataBundle(sensors[0], sensors[1], sensors[2], sensors[3], 101.3f,
                sensors[4], sensors[5], 4f, 5f, wifi, 1, beacons, 1, 2, 6f, 7f, new float[] {8f, 9f, 10f});
        ByteBuffer packet = bundle.toByteBuffer();

        // The size is the 4-byte length, a 40-byte head of five ints and five floats, seven arrays
        // × 2 values × 4 bytes, then 12 Wi-Fi bytes and 23 beacon bytes: 4+40+56+35 = 135.
        assertEquals(4 + 40 + 7 * 2 * 4 + 12 + 23, packet.capacity());
        assertEquals(packet.capacity() - 4, packet.getInt());
        // The head order differs from the constructor's: two ints of 2, the five floats, then 1,
        // 12 (the Wi-Fi byte length) and 1.
        assertEquals(2, packet.getInt());
        assertEquals(2, packet.getInt());
        for (float value : new float[] {101.3f, 4f, 5f, 6f, 7f}) {
            assertEquals(value, packet.getFloat(), 0f);
        }
        assertEquals(1, packet.getInt());
        assertEquals(12, packet.getInt());
        assertEquals(1, packet.getInt());
        // mx, my, mz, azimuth, pitch, roll: the first two samples of each
        for (int i : new int[] {0, 1, 2, 3, 4, 5}) {
            assertEquals(i + 0.5f, packet.getFloat(), 0f);
            assertEquals(i + 1.5f, packet.getFloat(), 0f);
        }
        // The last array gives 8 and 9; its 10 is dropped like every third value.
        assertEquals(8f, packet.getFloat(), 0f);
        assertEquals(9f, packet.getFloat(), 0f);
        // The 35 bytes left are the Wi-Fi bytes followed directly by the beacon bytes.
        byte[] rest = new byte[packet.remaining()];
        packet.get(rest);
        byte[] radio = Arrays.copyOf(wifi, 35);
        System.arraycopy(beacons, 0, radio, 12, 23);
        assertArrayEquals(radio, rest);
    }

    @Test
    public void wifiProcessorKeepsTheFirstStrongResultsAndPacksThem() {
        List<ScanResult> scan = new ArrayList<>(List.of(
                ShadowScanResult.newInstance("a", "0a:1b:2c:3d:4e:5f", "", -40, 2412),
                ShadowScanResult.newInstance("b", "00:00:00:00:00:01", "", -90, 2437),
                ShadowScanResult.newInstance("c", "00:00:00:00:00:02", "", 0, 2437),
                ShadowScanResult.newInstance("d", null, "", -85, 5180),
                ShadowScanResult.newInstance("e", "00:00:00:00:00:03", "", -30, 2462)));
        // The processor is built with 4 and -85, and process edits the list it is given as well as
        // returning the packed bytes.
        byte[] packed = new InterleaveDataProcessor(4, -85).process(scan);

        // Only two of the five results stay in the list afterwards.
        assertEquals(2, scan.size());
        ByteBuffer entries = ByteBuffer.wrap(packed);
        // The output is 4 slots of 12 bytes: a 6-byte MAC, the int level at 6 and the short
        // frequency at 10.
        assertEquals(48, packed.length);
        assertArrayEquals(new byte[] {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f}, Arrays.copyOfRange(packed, 0, 6));
        assertEquals(-40, entries.getInt(6));
        assertEquals(2412, entries.getShort(10));
        // The second slot holds the result with no BSSID, packed as six zero bytes. Its -85 shows
        // the threshold level itself is kept.
        assertArrayEquals(new byte[6], Arrays.copyOfRange(packed, 12, 18));
        assertEquals(-85, entries.getInt(18));
        assertEquals(5180, entries.getShort(22));
    }
}
