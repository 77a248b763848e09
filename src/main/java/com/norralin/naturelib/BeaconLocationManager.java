/*
 * Runs beacon-only indoor positioning. A BeaconScanner hands each scan to onScanResult, which
 * stores it in beaconData. A worker thread started by start waits for the SDK key check and
 * connects a PositionClient. Every 1.5 seconds it then sends the latest scan to the server and
 * turns the reply into location, status or error messages. Those messages go through a
 * BeaconHandler, which reads errorMessage, statusCode, errorCode and position back from this
 * object, so each field is written before its message is posted.
 */
package com.norralin.naturelib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class BeaconLocationManager extends ShituLocationManager implements SensorEventListener, ScanResultListener, Runnable {
    /**
     * Set by the first failed location request and never cleared, so every later successful
     * connect posts HANDLER_RECONNECT_OK.
     */
    private boolean connectFailed = false;
    private BeaconScanner beaconScanner;
    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private PositionClient socketClient;
    /**
     * Stays true until a connect succeeds; while it is true, connect reuses the client built in
     * the constructor instead of closing and rebuilding it.
     */
    private boolean firstConnect = true;
    /**
     * While true, reportError drops server and position errors; a successful connect or header
     * request, or a non-null position, clears it.
     */
    private boolean errorSent = false;
    private PositionHeader header;

    /**
     * Volatile because onDestroy clears it on the caller's thread while the worker thread polls
     * it.
     */
    private volatile boolean running;
    private Thread thread;
    private boolean firstFix = true;

    /**
     * Latest scan, replaced as a whole on each result; null until the first scan arrives, and the
     * worker skips rounds while it is null.
     */
    private byte[] beaconData;
    private int beaconSize;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * manager, so listener callbacks run on that thread.
     */
    private Handler handler = new BeaconHandler(this);

    /**
     * Package-private so BeaconHandler can read them when a message is handled.
     */
    String errorMessage;
    int statusCode;
    int errorCode;

    Position position;

    private Sensor orientationSensor;

    BeaconLocationManager(Context context, ShituLocationParameters param) {
        super(context, param);
        this.header = new PositionHeader(this.mContext, this.mPosParameters.getStoreId(), this.mPosParameters.getInitY(), this.mPosParameters.getInitX(), this.mPosParameters.getInitFloor(), this.mPosParameters.getLocType());
        this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);
        this.beaconScanner = new BeaconScanner(this.mContext, 1000, 30, BLUEPRINT_SIGNAL_LEVEL);
        this.beaconScanner.setOnRadioSignalResultListener(this);
        this.sensorManager = (SensorManager)this.mContext.getSystemService(Context.SENSOR_SERVICE);
        this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    public void onResume() {
        if(sensorManager != null) {
            int sample = ShituLocationParameters.lbnSTm();
            // A device without the sensor leaves it null, and it is skipped with no error. A
            // failed registration posts every time, since this code is not throttled by
            // reportError.
            if(pressureSensor != null && (!sensorManager.registerListener(this, pressureSensor, sample))){
                this.reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
            }

            if(orientationSensor != null && (!sensorManager.registerListener(this, orientationSensor, sample))){
                this.reportError("can't enabled sensors", ShituLocationListener.ERROR_ENABLE_SENSOR_FAILED);
            }
        }
    }

    @Override
    public void onPause() {
        if(sensorManager != null) {
            // Only the sensor listener is released; the scanner and worker thread run until
            // onDestroy.
            sensorManager.unregisterListener(this, pressureSensor);
            sensorManager.unregisterListener(this, orientationSensor);
        }
    }

    @Override
    public void start() {
        // The scan starts before the loader check, so it is already running if the check below
        // throws.
        this.beaconScanner.startScan();

        ShituLocationLoader loader = ShituLocationLoader.getInstance(null);
        if(loader == null) {
            throw new NullPointerException("You must invoke the SDKLoader ahead of NatureLocation");
        } else {
            // Calling start while the worker is alive neither restarts it nor starts a second one.
            if(this.thread == null || !this.thread.isAlive()) {
                this.running = true;
                this.thread = new Thread(this);
                this.thread.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        beaconScanner.stopScan();

        // The interrupt wakes whichever sleep the worker is in. The thread then returns from the
        // auth wait or breaks out of the main loop.
        if(thread != null && thread.isAlive()){
            running = false;
            thread.interrupt();
        }

        try {
            if(socketClient != null){
                socketClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void run() {
        ShituLocationLoader loader = ShituLocationLoader.getInstance(null);

        // The count is checked before it is incremented, so the wait gives up when it reaches 21.
        // That is after 22 sleeps of 200 ms, about 4.4 seconds.
        final int auth_timeout_limit = 20;
        int auth_timeout_count = 0;
        // 8: authorization still being checked
        while(loader.valid() == 8)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            if(auth_timeout_count > auth_timeout_limit)
            {
                Log.e("SHITUSDK","auth time out, please try again later.");
                return;
            }
            auth_timeout_count++;
        }
        int valid = loader.valid();

        // 2: key is valid
        if(valid != 2)
        {
            Log.e("SHITUSDK","failed to start location because of your key is invalid.");
            return;
        }

        // A failed connect only reports an error; the loop below still runs.
        this.connect();

        while (this.running) {
            try {
                // Each round sleeps first, so the first request goes out 1.5 seconds after
                // connecting.
                TimeUnit.MILLISECONDS.sleep(1500L);
            } catch (InterruptedException e) {
                break;
            }

            try {
                if(this.beaconData != null) {
                    // The monitor is held for the whole server request, so a scan result that
                    // arrives then waits in onScanResult until the reply comes back.
                    synchronized(this) {
                        this.position = this.locate(this.beaconData, this.beaconSize);
                    }
                    // A reply that gives no position is skipped until the next round.
                    if(this.position == null) {
                        continue;
                    }

                    // The first-fix status is posted once, on the first position that isOk.
                    if(this.firstFix && this.position.isOk()) {
                        this.statusCode = ShituLocationListener.STATUS_FIRST_RELIABLE_LOCATE;
                        this.handler.sendEmptyMessage(HANDLER_NOTIFY_STATUS);
                        this.firstFix = false;
                    }

                    // There are three outcomes. A distance other than 95 with isOk posts the
                    // location, a distance of exactly 95 reports not-in-building, and any other
                    // position posts nothing.
                    if(this.position.getDistance() != 95f && this.position.isOk()) {
                        this.handler.sendEmptyMessage(HANDLER_UPDATE_LOCATION);
                    } else if(this.position.getDistance() == 95f){
                        this.reportError("Not in this building", ShituLocationListener.ERROR_NOT_IN_BUILDING);
                    }

                }
            } catch (PositionInvalidException e) {
                e.printStackTrace();
                this.reportError("network problems "+e.getMessage(), ShituLocationListener.ERROR_FAILED_TO_GET_POSITION);
                connectFailed = true;
                this.connect();
            }
        }
    }

    @Override
    public void onScanResult(byte[] wifiData, int wifiSize, byte[] beaconData, int beaconSize, int type) {
        // Only the very first assignment happens outside the monitor; later ones wait whenever the
        // worker holds it during a request.
        if (this.beaconData == null) {
            this.beaconData = beaconData;
            this.beaconSize = beaconSize;
        } else {
            synchronized(this) {
                this.beaconData = beaconData;
                this.beaconSize = beaconSize;
            }
        }
    }

    private void connect() {
        try {
            // After the first success, each call closes the old client and builds a new one with
            // the same header.
            if(this.socketClient != null && !this.firstConnect) {
                this.socketClient.close();
                this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);
            }

            this.socketClient.connect();
            this.errorSent = false;
            // The header reply is not read; only an IOException from the request counts as a
            // failure.
            this.socketClient.requestHeaderBytes();
            this.errorSent = false;
            if(this.firstConnect) {
                this.firstConnect = false;
            }

            if(this.connectFailed) {
                this.handler.sendEmptyMessage(HANDLER_RECONNECT_OK);
            }
        } catch (IOException e) {
            Log.e("SHITUSDK", "Can\'t connect to Shitu Server, please check the network.");
            this.reportError(String.valueOf(e.getMessage()), ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER);
        } catch (UnresolvedAddressException e) {
            Log.e("SHITUSDK", "Unresolved address");
            this.reportError("Unresolved address", ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER);
        }
    }

    private Position locate(byte[] beacon, int beaconSize) throws PositionInvalidException {
        // Only the beacon scan is filled in. The float arrays are the shared empty one, pressure
        // and window size are 0, and both step values are -1.
        ShituSocketDataBundle bundle = new ShituSocketDataBundle(sEmptyFloatArray, sEmptyFloatArray, sEmptyFloatArray, sEmptyFloatArray, 0, sEmptyFloatArray, sEmptyFloatArray, -1f, -1f, null, 0, beacon, beaconSize, 0, 0f, 0f, sEmptyFloatArray);
        Log.d("SHITUSDK", "BeaconData is "+ Arrays.toString(beacon));

        try {
            Position position = this.socketClient.requestPosition(bundle);
            if(position != null) {
                this.errorSent = false;
            }

            return position;
        } catch (IOException e) {
            e.printStackTrace();
            throw new PositionInvalidException("position invalid because of socket failed");
        }
    }

    /**
     * For example, a socket failure posts ERROR_FAILED_TO_GET_POSITION and sets errorSent. If the
     * reconnect then fails, its ERROR_FAILED_CONNECTING_TO_SERVER is dropped, and so is each later
     * failure of either code until errorSent is cleared. Any other code sets the fields and posts.
     */
    private void reportError(String errorMessage, int errorCode) {
        // a 13 or 14 that is not reported leaves the pending error as it is
        if((errorCode == ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER || errorCode == ShituLocationListener.ERROR_FAILED_TO_GET_POSITION) && this.errorSent) {
            return;
        }
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        if(errorCode != ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER && errorCode != ShituLocationListener.ERROR_FAILED_TO_GET_POSITION) {
            this.handler.sendEmptyMessage(HANDLER_NOTIFY_ERROR);
        } else if(!this.errorSent) {
            this.handler.sendEmptyMessage(HANDLER_NOTIFY_ERROR);
            this.errorSent = true;
        }

    }
}
