/*
 * Filters a Wi-Fi scan list in place and passes what remains to a native routine that encodes it
 * into a reusable byte buffer. The constructor sizes the ScanResult array and the
 * 12-bytes-per-entry buffer for the maximum count, and process returns that same buffer on every
 * call, so the next call replaces its contents.
 */
package com.norralin.naturelib;

import android.net.wifi.ScanResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * <p>可用于将android.net.wifi.ScanResult转换成byte[]的处理器</p>
 * 
 * <p>另，该类使用了static静态代码块，负责加载编译好的可执行库libnature.so</p>
 * 
 */
class InterleaveDataProcessor {
    static {
        // The native library is loaded when the class is initialized, before toBytes can run.
        System.loadLibrary("nature");
    }
    
    /**
     * 缓存处理器转发的byte[]数组
     */
    private byte[] mProcessResult;
    /**
     * 缓存转换前的ScanResult数组，为调用本地方法的参数
     */
    private ScanResult[] mScanResults;
    private HashSet<String> mWhiteList;
    private HashSet<String> mBlackList;
    /**
     * 过滤模式：0不过滤，1黑名单，2白名单
     */
    private int mUseFilter;
    /**
     * ScanResult的最大数量
     */
    private final int mMaxWiFiSize;
    /**
     * 滤除信号强度过低的 ScanResult 结果
     */
    private final int mMinLevel;
    
    /**
     * <p>构造方法，使用size参数创建实例</p>
     * <p>初始化内部mScanResults、mProcessResult数组，使得后续处理高效</p>
     * @param size wifi扫描数量
     * @param level 最小信号强度
     */
    InterleaveDataProcessor(int size, int level) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        
        this.mMaxWiFiSize = size;
        // 存放 ScanResult
        this.mScanResults = new ScanResult[mMaxWiFiSize];
        // 存放处理结果，每项12字节
        this.mProcessResult = new byte[12 * mMaxWiFiSize];
        this.mUseFilter = 0;
        this.mMinLevel = level;
    }
    
    /**
     * <p>处理传递过来的List<ScanResult>，用来转换其成byte[]</p>
     * @param l 要处理的ScanResult队列
     * @return byte[] 转换后的队列
     */
    final byte[] process(List<ScanResult> l) {
        int index = 0;
        Iterator<ScanResult> itr = l.iterator();
        
        while(itr.hasNext()) {
            ScanResult sr = itr.next();
            // index counts every position, removed or not, so with size 30 a list of 40 loses
            // positions 30 to 39 whatever their level; entries below mMinLevel or at level 0 go
            // too. The caller's list is changed.
            if (index++ >= mMaxWiFiSize || sr.level < mMinLevel || sr.level == 0) {
                itr.remove();
            }
        }
        
        // Mode 1 drops BSSIDs on the black list, mode 2 keeps only BSSIDs on the white list; a
        // null or empty list leaves the results unchanged.
        switch (mUseFilter) {
        case 1:
            // 当使用黑名单时，删除队列中在黑名单内的 ScanResult
            if (mBlackList != null && mBlackList.size() > 0) {
                itr = l.iterator();
                ScanResult sr;
                while (itr.hasNext()) {
                    sr = itr.next();
                    if (mBlackList.contains(sr.BSSID)) {
                        itr.remove();
                    }
                }
            }
            break;
        case 2:
            // 当使用白名单时，删除队列中不在白名单内的 ScanResult
            if (mWhiteList != null && mWhiteList.size() > 0) {
                itr = l.iterator();
                ScanResult sr;
                while (itr.hasNext()) {
                    sr = itr.next();
                    if (!mWhiteList.contains(sr.BSSID)) {
                        itr.remove();
                    }
                }
            }
            break;
        default:
            break;
        }

        // 将 List<ScanResult> 转换为 ScanResult[]，方便后续本地转换
        l.toArray(mScanResults);
        // 将 ScanResult 转换为 byte[]
        this.toBytes(l.size());
        
        // The buffer length is always 12 times the maximum, so callers need the filtered list's
        // size to know how many entries are valid.
        return this.mProcessResult;
    }
    
    /**
     * <p>本地方法，将mScanResults内的数据转换为自定义格式</p>
     * <p>将处理结果保存在mProcessResult内，使用时请先处理内部mScanResults，然后本方法会对内部mScanResults数组内的自动处理转换</p>
     * @param size 要转换的ScanResult数量
     */
    private native void toBytes(int size);
}
