/*
 * Runs Wi-Fi-based indoor positioning. A WifiScanner hands each scan to onScanResult, and a worker
 * thread started by start waits for the SDK key check and connects a PositionClient. Every 1.5
 * seconds the worker sends the latest scan, with the latest pressure reading, to the server. A
 * WifiHandler reads errorMessage, statusCode, errorCode and position back from this object, so
 * each is written before its message is posted. Each reply's area becomes the floor, which sets
 * the angle offset added to orientation readings before they reach the listener.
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
import java.util.concurrent.TimeUnit;

final class WifiLocationManager extends ShituLocationManager implements SensorEventListener, ScanResultListener, Runnable {
    /**
     * Set by the first failed location request and never cleared, so every later successful
     * connect posts HANDLER_RECONNECT_OK.
     */
    private  boolean connectFailed = false;
    private WifiScanner wifiScanner;
    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private PositionClient socketClient;
    /**
     * Stays true until a connect succeeds; while it is true, connect reuses the client built in
     * the constructor.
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
     * Latest scan, replaced as a whole on each result; the worker skips rounds while it is still
     * null.
     */
    private byte[] wifiData;
    private int wifiSize;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this manager; listener callbacks run there.
     */
    private Handler handler = new WifiHandler(this);

    /**
     * Package-private so WifiHandler can read them when a message is handled.
     */
    String errorMessage;
    int statusCode;
    int errorCode;

    Position position;

    private Sensor orientationSensor;

    /**
     * Area of the latest non-null position, starting at NO_FLOOR; it selects the angle offset in
     * onSensorChanged.
     */
    private int floor = NO_FLOOR;

    /**
     * Latest pressure reading, written by the sensor callback and sent with each location request.
     */
    private float pressure;

    WifiLocationManager(Context context, ShituLocationParameters param) {
        super(context, param);
        this.header = new PositionHeader(this.mContext, this.mPosParameters.getStoreId(), this.mPosParameters.getInitY(), this.mPosParameters.getInitX(), this.mPosParameters.getInitFloor(), this.mPosParameters.getLocType());
        this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);

        this.wifiScanner = new WifiScanner(this.mContext, 1500, 30, -85);
        this.wifiScanner.setOnRadioSignalResultListener(this);
        this.sensorManager = (SensorManager)this.mContext.getSystemService(Context.SENSOR_SERVICE);
        this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.pressureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    public void onResume() {
        if(sensorManager != null) {

            int sample = ShituLocationParameters.lbnSTm();

            // A missing sensor is skipped with no error. A failed registration always posts
            // ERROR_ENABLE_SENSOR_FAILED, since reportError does not throttle that code.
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
            sensorManager.unregisterListener(this, pressureSensor);
            sensorManager.unregisterListener(this, orientationSensor);
        }
    }

    @Override
    public void start() {
        // The scan starts before the loader check, so it is already running if the check throws.
        this.wifiScanner.startScan();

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
        super.onDestroy();
        wifiScanner.stopScan();

        // Clearing running stops the loop at its next check, and the interrupt wakes the worker's
        // current sleep so it exits promptly.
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
    public void onScanResult(byte[] wifiData, int wifiSize, byte[] beaconData, int beaconSize, int type) {
        // Only the very first assignment happens outside the monitor; later ones wait whenever the
        // worker holds it during a request.
        if (this.wifiData == null) {
            this.wifiData = wifiData;
            this.wifiSize = wifiSize;
        } else {
            synchronized(this) {
                this.wifiData = wifiData;
                this.wifiSize = wifiSize;
            }
        }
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
                // Each round sleeps first; an interrupt from onDestroy ends the loop here.
                TimeUnit.MILLISECONDS.sleep(1500L);
            } catch (InterruptedException e) {
                break;
            }

            try {
                if(this.wifiData != null) {
                    // The monitor is held for the whole server request, so a scan result that
                    // arrives then waits until the reply returns.
                    synchronized(this) {
                        this.position = this.locate(this.wifiData, this.wifiSize);
                    }
                    // A reply that gives no position is skipped until the next round.
                    if(this.position == null) {
                        continue;
                    }

                    // The floor is taken from every non-null position, whether or not it isOk.
                    this.floor = this.position.getArea();
                    // The first-fix status goes out on the first non-null position, with no isOk
                    // check.
                    if(this.firstFix) {
                        this.statusCode = ShituLocationListener.STATUS_FIRST_RELIABLE_LOCATE;
                        this.handler.sendEmptyMessage(HANDLER_NOTIFY_STATUS);
                        this.firstFix = false;
                    }

                    // There are three outcomes. A distance other than 95 with isOk posts the
                    // location, a distance of exactly 95 reports not-in-building, and anything
                    // else posts nothing.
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
            // The reply is not read; only an IOException from the request counts as a failure.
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

    private Position locate(byte[] wifi, int wifiSize) throws PositionInvalidException {
        // The request carries the Wi-Fi scan and the latest pressure. The float arrays are the
        // shared empty one, the beacon data is null, and both step values are -1.
        ShituSocketDataBundle bundle = new ShituSocketDataBundle(sEmptyFloatArray, sEmptyFloatArray, sEmptyFloatArray, sEmptyFloatArray, this.pressure, sEmptyFloatArray, sEmptyFloatArray, -1f, -1f, wifi, wifiSize, null, 0, 0, 0f, 0f, sEmptyFloatArray);

        try {
            Position position = this.socketClient.requestPosition(bundle);
            // A null reply leaves errorSent as it is, so a pending error stays throttled.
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
     * For example, a socket failure posts ERROR_FAILED_TO_GET_POSITION and sets errorSent. A
     * failed reconnect's ERROR_FAILED_CONNECTING_TO_SERVER is then dropped, and so is each later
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

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Orientation readings are forwarded and pressure readings are only stored; other sensor
        // types are ignored.
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                if(this.mListener != null) {
                    // For example, an azimuth of 350.6 with a floor offset of 15 gives (int) 365.6
                    // = 365; the sum is not wrapped into 0 to 359.
                    this.mListener.onGetAngle((int) (event.values[0] + this.calculateFloorAngleOffset(this.floor)));
                }
                break;
            case Sensor.TYPE_PRESSURE:
                this.pressure = event.values[0];
        }
    }

    private int calculateFloorAngleOffset(int floor) {
        // Before the first position, NO_FLOOR gives no offset. A floor missing from the parameters
        // throws inside the sensor callback.
        if(floor == NO_FLOOR) {
            return 0;
        }
        if(this.mPosParameters.getFloorParameters(floor) == null) {
            throw new NullPointerException("unknown floor " + floor);
        }
        return this.mPosParameters.getFloorParameters(floor).angleOffset;
    }
}
