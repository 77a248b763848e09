/*
 * Gathers sensor arrays, step values, pressure, light and scanned WiFi and iBeacon bytes for one
 * DataPacket, then sizes a byte array and lets the native bundle method, from the nature library
 * loaded at class initialization, fill it. The layout inside the array is set by that native code,
 * so the size computed in toByteBuffer must cover everything it writes.
 */
package com.norralin.naturelib;

import android.util.Log;

import java.nio.ByteBuffer;

final class ShituSocketDataBundle implements DataPacket {

    static {
        System.loadLibrary("nature");
    }

    private String iBeacon1 = "12345678ABCDEFGH123456";
    private byte ilevel1 = (byte) 0x9e;

    private float[] mMxArray, mMyArray, mMzArray, mAzimuthArray, mPitchArray, mRollArray;

    private float mPressure, mStepX, mStepY, mPureStepX, mPureStepY;
    private int mSensorDataSize;
    private byte[] mWifiData;
    private byte[] mIBeaconData;
    private int mWifiNum;
    private int mIBeaconNum;
    private float[] mLightData;
    private static ByteBuffer byteBuffer;

    public ShituSocketDataBundle(float[] mxArray, float[] myArray, float[] mzArray, float[] azimuthArray, float pressure, float[] pitchArray, float[] rollArray, float stepX, float stepY, byte[] wifiData, int wifiNum, byte[] ibeaconData, int ibeaconNum, int sensorDataSize, float pureStepX, float pureStepY, float[] lightData) {
        mSensorDataSize = sensorDataSize;
        mMxArray = mxArray;
        mMyArray = myArray;
        mMzArray = mzArray;
        mAzimuthArray = azimuthArray;
        mPressure = pressure;
        mPitchArray = pitchArray;
        mRollArray = rollArray;
        mStepX = stepX;
        mStepY = stepY;
        mPureStepX = pureStepX;
        mPureStepY = pureStepY;
        mLightData = lightData;
        mWifiData = wifiData;
        mWifiNum = wifiNum;
        if (mWifiData != null)
            Log.d("WIFI_NUM_BUG", mWifiNum + ", " + mWifiData.length);
        mIBeaconData = ibeaconData;
        mIBeaconNum = ibeaconNum;
    }

    /**
     * Allocates the packet (4 byte head included) and lets the native code fill it.
     */
    @Override
    public ByteBuffer toByteBuffer() {
        boolean hasWifi = mWifiData != null;
        boolean hasIBeacon = mIBeaconData != null;
        // Six blocks of mSensorDataSize 4-byte values plus 40 bytes for ten 4-byte values; a
        // non-empty light array adds a seventh block, so sensorDataSize 10 gives 280 bytes, or 320
        // with light.
        int size = (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (1 << 2) * 10;
        if (mLightData != null && mLightData.length > 0)
            size = (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (mSensorDataSize << 2) + (1 << 2) * 10;
        // The WiFi and iBeacon parts are sized by their array lengths, not by mWifiNum or
        // mIBeaconNum.
        if (hasWifi)
            size += mWifiData.length;
        if (hasIBeacon)
            size += mIBeaconData.length;

        int head = 4;
        // The 4 extra bytes are the head; with 320 sensor bytes and no radio data the array is 324
        // bytes.
        byte[] array = new byte[size+head];
        bundle(array, hasWifi, hasIBeacon);
        return byteBuffer = ByteBuffer.wrap(array);
    }

    private native void bundle(byte[] array, boolean hasWifi, boolean hasIBeacon);
}
