/*
 * Holds fixed store, server and location-type settings, plus a mutable initial floor, initial
 * position and light flag, for use by ShituLocationManager. Host and port come from native
 * functions in the nature library, which the static block loads before any native call. Per-floor
 * ShituFloor entries live in a SparseArray keyed by floor number and are looked up through
 * getFloorParameters.
 */
package com.norralin.naturelib;

import android.util.Log;
import android.util.SparseArray;

public final class ShituLocationParameters {
    private final int mLocType;
    private final int mStoreId;
    private final String mHost;
    private final int mPort;

    /**
     * Starts true; only the package-private enableLight and disableLight change it.
     */
    private boolean mEnableLight = true;


    private final boolean mUseOnewayMatch;
    private short mInitFloor;
    private boolean mUseInitPos = false;
    /**
     * Stays -1 until setInitX or setInitY is called; mUseInitPos is a separate flag that starts
     * false.
     */
    private float mInitX = -1;
    private float mInitY = -1;
    private SparseArray<ShituFloor> mFloorParas;

    static {
        System.loadLibrary("nature");
    }

    protected static native String host();

    protected static native int port();
    static native int lbnSTm();

    static native int lbnSItl();

    static native int lbnMxClWd();

    static native int lbnMnClWd();

    static native int lbnWlkItl();

    /**
     * initFloor becomes the initial floor. One-way matching is off, and host and port come from
     * native code.
     */
    public ShituLocationParameters(int storeId, int initFloor, ShituAllFloors allFloors, int locType) {
        this(storeId, host(), port(), false, (short) initFloor, allFloors, locType);
    }

    public ShituLocationParameters(ShituStore store, int initFloor, int locType){
        // Accepts four types. LOC_MAG_IBEACON, which the package constructor accepts, is rejected
        // here. The check runs before store is read, so a bad type fails even when store is null.
        if ((locType != ShituLocationManager.LOC_IBEACON_ONLY) &&
                (locType != ShituLocationManager.LOC_MAG_ONLY ) &&
                        (locType != ShituLocationManager.LOC_MAG_WIFI ) &&
                        (locType != ShituLocationManager.LOC_WIFI_ONLY))
        {
            throw new IllegalArgumentException("wrong loctype");
        }
        this.mStoreId =store.getId();
        this.mHost=host();
        this.mPort=port();
        this.mUseOnewayMatch=false;


        // The strict bounds allow -98 to 98, so the NO_FLOOR value -99 can never be the initial
        // floor.
        ApiResponse.checkArgument(initFloor<99 && initFloor>-99,
                        "initial floor (" + initFloor + ") is too big or too small. Should be a short value.");
        ApiResponse.checkArgument( store.getFloorNum()!=0,
                        "This store contains no floors. Please add floor first(via ShituCreator or open.example");

        this.mInitFloor=(short)initFloor;
        this.mInitX=-1;this.mInitY=-1;
        this.mLocType=locType;

        // Each FloorParams entry becomes a new ShituFloor under the same key, and the ShituFloor
        // constructor negates floorAngle, so 30 is stored as -30. Scale and angle are copied, so
        // later changes to the store's entries do not reach this map.
        this.mFloorParas = new SparseArray<>(store.getFloorNum());
        SparseArray<FloorParams> floorParamsSparseArray = store.getScaleAndAngle();
        for (int i = 0; i < floorParamsSparseArray.size(); i++) {
            int key = floorParamsSparseArray.keyAt(i);
            FloorParams obj = floorParamsSparseArray.get(key);
            ShituFloor nFloor = new ShituFloor(key,obj.scale,obj.floorAngle);
            mFloorParas.put(key, nFloor);
        }
    }

    ShituLocationParameters(int nStoreId, String host, int port, boolean onewayMatch, int initFloor, SparseArray<ShituFloor> fParas, int type) {
        // Accepts all five types. fParas is kept as the same reference and may be null; mInitX,
        // mInitY and mUseInitPos keep their field defaults.
        if( !((type == ShituLocationManager.LOC_MAG_ONLY ) || (type == ShituLocationManager.LOC_WIFI_ONLY ) || (type == ShituLocationManager.LOC_MAG_WIFI) || (type == ShituLocationManager.LOC_IBEACON_ONLY) || (type == ShituLocationManager.LOC_MAG_IBEACON))) throw new IllegalArgumentException("wrong loctype");

        mStoreId=nStoreId;
        this.mHost=host;
        this.mPort=port;
        this.mUseOnewayMatch=onewayMatch;
        mInitFloor = (short) initFloor;
        mLocType = type;
        mFloorParas = fParas;
    }

    final void enableLight() {
        mEnableLight=true;
    }

    final void disableLight() {
        mEnableLight=false;
    }

    public final boolean isLightEnable() {
        return mEnableLight;
    }

    final String getHost() {
        return this.mHost;
    }

    final int getPort() {
        return this.mPort;
    }

    public final boolean isUseOnewayMatch() {
        return mUseOnewayMatch;
    }

    public final short getInitFloor() {
        return mInitFloor;
    }

    public final void setInitFloor(final short value) {
        mInitFloor = value;
    }

    /**
     * With no floor map this returns null without logging; with a map, a missing floor logs an
     * error and returns null.
     */
    final ShituFloor getFloorParameters(final int floor){
        ShituFloor nFloor = null;
        if( mFloorParas != null ) {
            nFloor = mFloorParas.get(floor);
            if (nFloor == null) {
                Log.e("SHITUSDK", "can't get right floor parameters");
                return null;
            }
        }
        return nFloor;
    }

    public final boolean useInitPos() {
        return mUseInitPos;
    }

    public final void setUseInitPos(final boolean useInitPos) {
        mUseInitPos = useInitPos;
    }

    public final float getInitX() {
        return mInitX;
    }

    public final void setInitX(final float adjustX) {
        mInitX = adjustX;
    }

    public final float getInitY() {
        return mInitY;
    }

    public final void setInitY(final float adjustY) {
        mInitY = adjustY;
    }


    final int getStoreId() {
        return mStoreId;
    }

    public final int getLocType() {
        return mLocType;
    }

}
