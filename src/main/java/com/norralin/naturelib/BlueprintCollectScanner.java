package com.norralin.naturelib;

import android.content.Context;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Runs a background loop that, every scan period, prunes the shared beacon collection of stale or
 * weak entries, caps it at the maximum count by dropping from the head, and hands sorted clones of
 * what remains to an OnBlueprintCallback. It uses the base scanner's collection, limits and
 * running flag, and refuses the radio-signal listener, so results go only through the blueprint
 * callback.
 */
public class BlueprintCollectScanner extends BeaconScanner {
    private OnBlueprintCallback mCallback;

    public BlueprintCollectScanner(Context context, int interval, int maxNum, int level) {
        super(context, interval, maxNum, level);
    }

    public void setOnBlueprintCallback(OnBlueprintCallback l) {
        this.mCallback = l;
    }
    
    @Override
    public void setOnRadioSignalResultListener(ScanResultListener listener) {
        throw new UnsupportedOperationException("this class dosen't support OnRadioSignalResultListener, use BlueprintScanner instead");
    }

    @Override
    public void run() {
        Blueprint tmp;
        Iterator<Blueprint> itr;
        Iterator<Blueprint> ito;
        long curTime;
        SortedSet<Blueprint> result;

        while (mIsRun) {
            // 防止线程被中断后还能再进行其他耗电后台操作
            if (Thread.interrupted()) {
                break;
            }

            // 重置返回 result
            result = new TreeSet<Blueprint>();

            synchronized (mBeaconCollection) {
                curTime = System.currentTimeMillis();
                itr = mBeaconCollection.iterator();
                // 删除过时以及信号过弱的信号点
                while (itr.hasNext()) {
                    tmp = itr.next();

                    // An entry is kept only if it is no older than BEACON_SKIP_INTERVAL and its
                    // level is at least mMinLevel; anything else is removed in place.
                    if (!((curTime - tmp.timestamp <= BEACON_SKIP_INTERVAL) && tmp.level >= mMinLevel)) {
                        itr.remove();
                    }
                }

                ito = mBeaconCollection.iterator();
                // 从头删除多余的点，最多保留 maxNum 个
                while (mBeaconCollection.size() > mMaxNum) {
                    if (ito.hasNext()) {
                        ito.next();
                        ito.remove();
                    } else {
                        break;
                    }
                }

                // result为TreeSet，会按照Blueprint的compareTo自动排序
                for (Blueprint bp : mBeaconCollection) {
                    // The callback gets clones, so neither the raise below nor changes made by
                    // the receiver reach stored entries.
                    bp = bp.clone();
                    // Only the clone is raised, so each round hands on the stored level raised
                    // once. For example, -70 becomes -62.
                    if (bp.level < ALIGN_SIGNAL) {
                        // 将较弱的信号RSSI提升到用于判断的阈值
                        bp.level += ALIGN_DELTA;
                    }

                    result.add(bp);
                }
                
                // The callback runs while the collection's lock is held, so code synchronizing on
                // the collection waits until it returns.
                if (this.mCallback != null) {
                    mCallback.onBlueprintResult(result);
                }
            }

            try {
                TimeUnit.MILLISECONDS.sleep(mScanPeriod);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
    
    /**
     * 设置扫描器的阈值
     * 
     * @param level 阈值
     */
    public void setScannerLevel(int level) {
        // The new threshold takes effect at the next round's pruning.
        this.mMinLevel = level;
    }
    
    /**
     * 获得当前扫描器的阈值
     * 
     * @return level 当前阈值
     */
    public int getScannerLevel() {
        return mMinLevel;
    }

}
