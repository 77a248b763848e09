/*
 * Builds the header packet sent through DataPacket. The constructor captures the store id, initial
 * x and y, floor, location type, SDK level, device model and the MAC string of the Wi-Fi
 * connection. Setters can update the initial position and floor afterwards. toByteBuffer has the
 * native bundle method fill a new 74-byte array, which it then wraps.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.nio.ByteBuffer;

class PositionHeader implements DataPacket {
    private Context mContext;
    private float mInitX;
    private float mInitY;
    private short mArea;
    private int mStoreId;
    private byte mLocValue;

    static {
        System.loadLibrary("nature");
    }

    private int mOSCode;
    private String mDeviceModel;
    private String mMacString;

    PositionHeader(final Context context, final int storeId, final float initX, final float initY, final short floor, final int locType) {
        mContext = context;
        mStoreId = storeId;
        mInitX = initX;
        mInitY = initY;
        mArea = floor;
        // Only the low 8 bits of locType are kept.
        mLocValue = (byte) locType;
        mOSCode = Build.VERSION.SDK_INT;
        mDeviceModel = Build.MODEL;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMacString = wifiManager.getConnectionInfo().getMacAddress();
    }

    public final void setInitX(final float initX) {
        mInitX = initX;
    }

    public final void setInitY(final float initY) {
        mInitY = initY;
    }

    public final void setArea(final short area) {
        mArea = area;
    }

    @Override
    public final ByteBuffer toByteBuffer() {
        byte[] bb = new byte[74];
        bundle(bb);
        return ByteBuffer.wrap(bb);
    }

    private native void bundle(final byte[] bb);
}
