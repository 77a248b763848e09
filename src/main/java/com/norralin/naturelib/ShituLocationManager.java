/*
 * Abstract base for location managers. It holds the context, the parameters and a listener set
 * through setOnLocationListener, and subclasses implement start, onResume and onPause. newManager
 * picks the subclass from the parameters' location type. Static helpers log under one tag and
 * approximate cosine.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

public abstract class ShituLocationManager {
    static final String SDK_VERSION = "v0.16.alpha";
    static final boolean SHOW_LOG = false;

    protected static final boolean DEBUG = true;
    protected static final String TAG = "SHITUSDK";

    /**
     * -99, the same value the empty Position uses for rule and area.
     */
    protected static final int NO_FLOOR = -99;
    protected static final int HANDLER_UPDATE_LOCATION = 200;
    protected static final int HANDLER_NOTIFY_STATUS = 1203;
    protected static final int HANDLER_NOTIFY_ERROR = 1204;
    protected static final int HANDLER_STEP_MANUALLY = 600;
    protected static final int HANDLER_ON_WALK = 402;
    protected static final int HANDLER_RECONNECT_OK = 2;
    protected static final int HANDLER_ON_STOPWALK = 401;
    protected static final int HANDLER_ON_DEBUGINFO = 404;
    protected static final int HANDLER_SWITCH_AREA = 406;

    protected static final short[] sEmptyShortArray = new short[0];
    protected static final float[] sEmptyFloatArray = new float[0];

    protected List<Object> mLogsList;

    private File mLogFile;

    protected static final int BLUEPRINT_SIGNAL_LEVEL = -95;
    protected Context mContext;

    /**
     * Location type values that newManager and ShituLocationParameters check locType against.
     */
    public static final int LOC_MAG_ONLY = 1;

    public static final int LOC_MAG_WIFI = 2;

    public static final int LOC_WIFI_ONLY = 3;

    public static final int LOC_IBEACON_ONLY = 4;
    public static final int LOC_MAG_IBEACON = 5;

    protected ShituLocationListener mListener;

    protected ShituLocationParameters mPosParameters;

    /**
     * Both fields are assigned before the null check. A null parameters still ends in
     * NullPointerException.
     */
    ShituLocationManager(Context context, ShituLocationParameters parameters) {
        mContext=context;
        this.mPosParameters=parameters;
        if(parameters==null) throw new NullPointerException("NatureParameters can't be null");
    }
    public abstract void start();


    public abstract void onResume();
    public abstract void onPause();
    public  void onDestroy(){}


    public final void setOnLocationListener(final ShituLocationListener listener) {
        mListener = listener;
    }

    /**
     * para is read at once, so a null para throws NullPointerException. An unknown type returns
     * null, and all three magnetic types share SocketLocationManager.
     */
    public final static ShituLocationManager newManager(final Context context, final ShituLocationParameters para) {
        switch (para.getLocType()) {
            case ShituLocationManager.LOC_MAG_ONLY:
            case ShituLocationManager.LOC_MAG_WIFI:
            case ShituLocationManager.LOC_MAG_IBEACON:
                return new SocketLocationManager(context, para);
            case ShituLocationManager.LOC_WIFI_ONLY:
                return new WifiLocationManager(context, para);
            case ShituLocationManager.LOC_IBEACON_ONLY:
                return new BeaconLocationManager(context, para);
            default:
                return null;
        }
    }
    public final static void debug(final String string){
        Log.d(TAG,string);
    }


    public final static void error(final String string){
        Log.e(TAG,string);
    }

    /**
     * Second-order Taylor approximation of cosine for an angle in degrees: it converts the angle
     * to radians a and returns 1 - a*a/2. For 60 degrees, a is about 1.047 and the result about
     * 0.452 against a true 0.5, so the error grows as the angle grows.
     */
    protected final static double cosTaylor(final double valueOfAngle){
        final double a = valueOfAngle *Math.PI /180;
        return 1-(a*a)/2;
    }
    public static final String SDKVersion(){
        // Appends port() minus 20000; for example, a port of 20016 gives v0.16.alpha.debug.16.
        return SDK_VERSION
                + "." + "debug." + "" + (ShituLocationParameters.port() - 20000);
    }
}
