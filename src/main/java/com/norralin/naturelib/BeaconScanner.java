/*
 * Collects iBeacon advertisements from Bluetooth LE scans and reports them periodically. onLeScan
 * parses each scan record, keeps beacons with a listed UUID and non-zero major and minor, and adds
 * or refreshes them in mBeaconCollection. The thread started by startScan then, every mScanPeriod
 * milliseconds, drops stale or weak entries, trims the set to mMaxNum and passes 23 bytes per
 * entry to the listener as type 2. Both paths lock the set, and stopScan clears mIsRun and
 * interrupts the thread.
 */
package com.norralin.naturelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * BeaconScanner scans and captures iBeacons.
 *
 */
public class BeaconScanner extends RadioScanner implements BluetoothAdapter.LeScanCallback, Runnable {

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Entries not refreshed by onLeScan within this many milliseconds are removed by the next run
     * cycle.
     */
    static final long BEACON_SKIP_INTERVAL = 1000;
    /**
     * Reported levels below this value are raised by ALIGN_DELTA, so -70 is reported as -62 while
     * -60 is left as is.
     */
    static final int ALIGN_SIGNAL = -60;
    static final int ALIGN_DELTA = 8;
    static final String[] UUIDS = new String[]{"FDA50693-A4E2-4FB1-AFCF-C6EB07647825", "AD8190D5-D11E-4941-ACC4-42F30510B408"};
    protected final byte[] EMPTY_BYTE = new byte[0];

    protected Thread mRunningThread;
    /**
     * volatile because startScan and stopScan write it on the caller's thread while run reads it
     * on the worker thread.
     */
    protected volatile boolean mIsRun;

    protected SortedSet<Blueprint> mBeaconCollection = new TreeSet<Blueprint>();

    /**
     * Construct function
     *
     * @param context    the android Runtime context
     * @param scanPeriod the scan period(milliseconds)
     * @param maxNum     the max devices that will be fetched
     * @param initLevel  the minimum signal strength level
     */
    public BeaconScanner(Context context, int scanPeriod, int maxNum, int initLevel) {
        super(context, scanPeriod, maxNum, initLevel);
        // BluetoothAdapter.enable returns before the adapter is on, so startScan checks isEnabled
        // again and skips the LE scan if it is still off; the worker thread starts either way.
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * start scan
     */
    @Override
    public void startScan() {
        mIsRun = true;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(this);
        }
        mRunningThread = new Thread(this);
        mRunningThread.start();
    }

    @Override
    public void stopScan() {
        mIsRun = false;
        if (mRunningThread != null && mRunningThread.isAlive()) {
            // The interrupt wakes the worker from its sleep, which ends the loop at once instead
            // of after a full period.
            mRunningThread.interrupt();
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int index = -1;
        boolean isIBeacon = false;
        if (scanRecord == null) {
            return;
        }
        //0x4c 0x00 (block vendor) 0x02(iBeacon) 0x15 (21 = uuid)
        for (int i = 2; i <= 5 && i + 3 < scanRecord.length; i++) {
            // Offsets 2 to 5 are tried, so the 0x02 0x15 pair can sit at bytes 4 to 7; i + 3 <
            // length keeps both reads in range.
            if ((scanRecord[i + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (scanRecord[i + 3] & 0xff) == 0x15) { //Identifies correct data length
                isIBeacon = true;
                index = i;
                break;
            }
        }
        // iBeacon pattern fully matched
        if (isIBeacon && index + 23 < scanRecord.length) {
            byte[] proximityUUID = new byte[16];
            System.arraycopy(scanRecord, index + 4, proximityUUID, 0, 16);
            // UUID deserializing
            String hexString = bytesToHex(proximityUUID);
            // Inserts dashes to give the 8-4-4-4-12 layout of a textual UUID, in upper case, which
            // isValidBeacon compares case-insensitively.
            StringBuilder sb = new StringBuilder();
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));
            String uuid = sb.toString(); // 16 bytes
            // Major and minor are big-endian 16-bit values: bytes 0x01 0x02 give 1 * 256 + 2 =
            // 258.
            int major = (scanRecord[index + 20] & 0xff) * 0x100 + (scanRecord[index + 21] & 0xff);
            int minor = (scanRecord[index + 22] & 0xff) * 0x100 + (scanRecord[index + 23] & 0xff);
            Blueprint blueprint = new Blueprint(minor, major);
            blueprint.UUID = uuid;
            blueprint.level = rssi;
            blueprint.timestamp = System.currentTimeMillis();

            // The worker thread reads and removes entries under the same lock, so this lookup and
            // insert cannot interleave with a run cycle.
            synchronized (mBeaconCollection) {
                if (isValidBeacon(blueprint)) {
                    boolean found = false;
                    // A beacon already held (compareTo returns 0) is refreshed in place rather
                    // than added again, so each appears once.
                    for (Blueprint bln : mBeaconCollection) {
                        if (bln.compareTo(blueprint) == 0) {
                            bln.timestamp = System.currentTimeMillis();
                            bln.level = blueprint.level;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mBeaconCollection.add(blueprint);
                    }
                }
            }
        }
    }

    /**
     * only WeChat iBeacons are valid now
     */
    private static boolean isValidBeacon(Blueprint identity) {
        // Kept only if the UUID is in UUIDS and both major and minor are non-zero.
        if (isWeChatUUID(identity) &&
                identity.major != 0 &&
                identity.minor != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isWeChatUUID(Blueprint identity) {
        for (int i = 0; i < UUIDS.length; i++) {
            if (UUIDS[i].equalsIgnoreCase(identity.UUID)) {
                return true;
            }
        }
        return false;
    }

    private static final char[] sHexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two hex digits, high nibble first, so 0xA5 becomes "A5" and 16 bytes
     * give 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            hexChars[i << 1] = sHexArray[value >>> 4];
            hexChars[(i << 1) + 1] = sHexArray[value & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void run() {
        while (mIsRun) {
            if (Thread.interrupted()) {
                break;
            }
            byte[] data;
            int deviceCount;
            {
                synchronized (mBeaconCollection) {
                    Log.d("BlueprintScanner", "before:" + mBeaconCollection.toString());
                    long current = System.currentTimeMillis();
                    for (Iterator<Blueprint> iterator = mBeaconCollection.iterator(); iterator.hasNext(); ) {
                        Blueprint cbpt = iterator.next();
                        // Drops entries older than BEACON_SKIP_INTERVAL ms or weaker than
                        // mMinLevel.
                        if (current - cbpt.timestamp > BEACON_SKIP_INTERVAL || cbpt.level < mMinLevel) {
                            iterator.remove();
                        }
                    }
                    // trim the collection down to mMaxNum entries
                    for (Iterator<Blueprint> iterator = mBeaconCollection.iterator(); mBeaconCollection.size() > mMaxNum && iterator.hasNext(); ) {
                        // Removes from the start of the sorted order until at most mMaxNum remain;
                        // 7 entries with mMaxNum 5 lose the first 2.
                        iterator.remove();
                    }
                    Iterator<Blueprint> iterator = mBeaconCollection.iterator();
                    // Each entry takes 23 bytes at offset blnIndex * 23, so getBytes must return
                    // at least 23 bytes or arraycopy throws.
                    data = new byte[mBeaconCollection.size() * 23];
                    int blnIndex = 0;
                    while (iterator.hasNext()) {
                        Blueprint blueprint = iterator.next().clone();

                        if (blueprint.level < ALIGN_SIGNAL) {
                            // Only the reported copy is raised; the stored entry keeps its level.
                            // It is applied after the mMinLevel filter.
                            blueprint.level += ALIGN_DELTA;
                        }

                        System.arraycopy(blueprint.getBytes(), 0,
                                data, blnIndex++ * 23,
                                23);
                    }
                    deviceCount = mBeaconCollection.size();
                    Log.d("BlueprintScanner", mBeaconCollection.toString());
                }
            }
            // Called after the lock is released, so onLeScan is not held up while the listener
            // runs; macs is null here.
            if (mListener != null) {
                mListener.onScanResult(null, 0, data, deviceCount, 2);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(mScanPeriod);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
