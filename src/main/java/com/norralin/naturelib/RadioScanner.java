package com.norralin.naturelib;

import android.content.Context;

/**
 * The scanner base class.
 *
 */
public abstract class RadioScanner {
    /**
     * mScanPeriod and mMaxNum are fixed at construction. mMinLevel is not final.
     */
    protected Context mContext;
    protected final int mScanPeriod;
    protected final int mMaxNum;
    protected int mMinLevel;
    /**
     * May be null. BeaconScanner checks it before reporting.
     */
    protected ScanResultListener mListener;

    /**
     * Constructor.
     *
     * @param context    valid context instance
     * @param scanPeriod scan period in milliseconds
     * @param maxNum     the radio signal fetching max number
     * @param minLevel   the radio signal filtering level
     */
    public RadioScanner(Context context, int scanPeriod, int maxNum, int minLevel) {
        mContext = context;
        mScanPeriod = scanPeriod;
        mMaxNum = maxNum;
        mMinLevel = minLevel;
    }

    /**
     * Attaches the ScanResultListener to the radio scanner.
     *
     * @param listener the callback
     */
    public void setOnRadioSignalResultListener(ScanResultListener listener) {
        this.mListener = listener;
    }

    public abstract void startScan();

    public abstract void stopScan();
}
