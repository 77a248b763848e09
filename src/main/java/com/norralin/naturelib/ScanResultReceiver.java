/*
 * Handles Wi-Fi scan-result broadcasts for a WifiScanner, storing the latest results on it and
 * passing them through its processor to its listener.
 */
package com.norralin.naturelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>将Wi-Fi扫描结果广播的接收器</p>
 * <p>接收扫描结果，使用处理器转为自定义格式结果</p>
 * 
 */
final class ScanResultReceiver extends BroadcastReceiver {
    private WifiScanner scanner;
    
    /**
     * <p>构造方法，创建扫描接收器</p>
     * @param scanner 要用到的Wi-Fi扫描器
     */
    ScanResultReceiver(WifiScanner scanner) {
        super();
        this.scanner = scanner;
    }
    
    @Override
    public final void onReceive(Context c, Intent intent) {
        scanner.scanResults = scanner.wifiManager.getScanResults();
        
        if (scanner.scanResults != null && scanner.scanResults.size() > 0 && scanner.mListener != null) {
            // Arguments are evaluated left to right, so process removes entries from scanResults
            // first and the size passed is the filtered count.
            scanner.mListener.onScanResult(scanner.processor.process(scanner.scanResults), scanner.scanResults.size(), null, 0, 1);
        }
    }
}
