/*
 * Triggers Wi-Fi scans on a background thread at a fixed interval while holding a scan-only Wi-Fi
 * lock. Results arrive by broadcast at the ScanResultReceiver registered in the constructor, which
 * reads and writes this scanner's package-visible fields. The maximum count and minimum level are
 * fixed at 30 and -85 for both the base class and the processor.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>Wi-Fi扫描器</p>
 * 
 * 
 */
final class WifiScanner extends RadioScanner implements Runnable{
    private final int interval;
    private volatile boolean scanning;
    private WifiLock wifiLock;
    private Thread scanThread;
    private ScanResultReceiver receiver;
    
    WifiManager wifiManager;
    List<ScanResult> scanResults;
    InterleaveDataProcessor processor;
    
    /**
     * <p>构造并初始化Wi-Fi扫描间隔及Wi-Fi使用状态、注册接收器等</p>
     * @param context 上下文
     * @param interval 要赋值的间隔
     * @param maxNum 未使用，最大数量固定为30
     * @param minLevel 未使用，最小强度固定为-85
     */
    public WifiScanner(Context context, int interval, int maxNum, int minLevel) {
        super(context, interval, 30, -85);
        
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        receiver = new ScanResultReceiver(this);
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "ScanWiFiLock");
        this.interval = interval;
        processor = new InterleaveDataProcessor(30, -85);
    }

    @Override
    public final void startScan() {
        scanning = true;
        // The lock is counted, so a restart must not take it again: stopScan releases it once.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        
        if (scanThread != null && scanThread.isAlive()) {
            // Interrupting the old thread makes it leave its loop by its next sleep, so only the
            // new thread keeps scanning.
            scanThread.interrupt();
        }
        
        scanThread = new Thread(this);
        scanThread.start();
    }

    @Override
    public final void stopScan() {
        scanning = false;
        if (wifiLock != null ) {
            synchronized (wifiLock) {
                try {
                    // Any failure from release is swallowed so the thread and receiver are still
                    // stopped.
                    wifiLock.release();
                } catch (Throwable th) {
                    // nothing
                }
            }
        }
        
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
        }
        
        // Unregistering stops result delivery; the receiver is registered only in the constructor.
        mContext.unregisterReceiver(receiver);
    }

    @Override
    public final void run() {
        while (scanning) {
            // Only requests a scan; results come back asynchronously through the broadcast
            // receiver.
            wifiManager.startScan();
            
            try {
                TimeUnit.MILLISECONDS.sleep(interval);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
