package com.norralin.naturelib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;

import com.norralin.data.ByteReader;

/**
 * Sends full sensor bundles to the positioning server and rebuilds the connection through
 * calibrate.
 */
final class SocketLocationManager extends NatureLocationCore {
    private PositionClient socketClient;
    private PositionHeader header;
    private boolean reconnectPending = false;
    private boolean firstConnect = true;

    SocketLocationManager(Context paramContext, ShituLocationParameters param) {
        super(paramContext, param);
        this.header = new PositionHeader(this.mContext, this.mPosParameters.getStoreId(), this.mPosParameters.getInitY(), this.mPosParameters.getInitX(), this.mPosParameters.getInitFloor(), this.mPosParameters.getLocType());
        this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);
    }

    @Override
    final Position computePosition(float[] accel, float[] magx, float[] gyro, float[] magy, float pressure, float[] orientation, float[] rotation, int stepDetected, float wifidata, float beacondata, byte[] wifiData, int wifiSize, byte[] beaconData, int beaconSize, float mlvi, float mrvi, float[] mag_raw) throws PositionInvalidException {
        // With light disabled, raw magnetic data is sent as an empty array.
        if(!this.mPosParameters.isLightEnable()) {
            mag_raw = new float[0];
        }

        ShituSocketDataBundle bundle = new ShituSocketDataBundle(accel, magx, gyro, magy, pressure, orientation, rotation, wifidata, beacondata, wifiData, wifiSize, beaconData, beaconSize, stepDetected, mlvi, mrvi, mag_raw);

        try {
            Position position = this.socketClient.requestPosition(bundle);
            if(position != null) {
                this.errorReported = false;
                this.debug(position.toDebug());
            }

            // forceRefresh is false after a server reply and true after a socket failure. A reply
            // that gives no position returns null, which the positioning thread skips.
            this.forceRefresh = false;
            return position;
        } catch (IOException e) {
            e.printStackTrace();
            this.forceRefresh = true;
            throw new PositionInvalidException("position invalid because of socket failed");
        }
    }

    @Override
    final void startSensing() {
        // reconnectPending makes calibrate call notifyNoData once the connection succeeds.
        this.reconnectPending = true;
        this.calibrate();
        this.debug("reconnect");
    }

    @Override
    final void calibrate() {
        try {
            // Reconnects start from the last known point: lastX/lastY if both are set, else the
            // current position once initialized, else -1.
            if(!this.firstConnect) {
                this.socketClient.close();
                if(this.lastX != -1.0F && this.lastY != -1.0F) {
                    header.setInitX(this.lastX);
                    header.setInitY(this.lastY);
                } else if(this.initialized) {
                    header.setInitX(this.currentPosition.getX());
                    header.setInitY(this.currentPosition.getY());
                } else {
                    header.setInitX(-1.0F);
                    header.setInitY(-1.0F);
                }

                // While the floor is still -99, the configured initial floor is sent as the area.
                header.setArea((short) (this.floor == -99?(int) this.mPosParameters.getInitFloor():this.floor));
                this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);
            }

            this.socketClient.connect();
            this.errorReported = false;
            byte[] response = this.socketClient.requestHeaderBytes();
            this.errorReported = false;
            Log.d("NatureYunSocket", new String(response));
            if(this.firstConnect) {
                this.firstConnect = false;
            }

            if(this.reconnectPending) {
                this.notifyNoData();
            }
        } catch (IOException e) {
            Log.e("ShituNatureLocationLocal", "Can\'t connect to Shitu Server, please check the network.");
            this.reportError(String.valueOf(e.getMessage()), 13);
        } catch (UnresolvedAddressException e) {
            Log.e("ShituNatureLocationLocal", "Unresolved address");
            this.reportError("Unresolved address", 13);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if(this.socketClient != null) {
                this.socketClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // sends a heartbeat and picks up the area the server reports
    @Override
    final void prepareSensors() throws PositionInvalidException {
        Log.d("NatureYunSocket", "heartbeat");

        try {
            byte[] response = this.socketClient.requestHeartbeat(new FloatPacket(this.pressure));
            // The first int of the reply is the area. -99 leaves the floor unchanged, and a
            // different area posts message 406.
            int area = ByteReader.readInt(response, 0);
            this.debug("heartbeat area is " + area);
            if(area != -99 && area != this.floor) {
                this.floor = area;
                this.eventHandler.sendEmptyMessage(406);
            }

            this.errorReported = false;
        } catch (IOException e) {
            // A socket failure reaches the caller as PositionInvalidException.
            throw new PositionInvalidException("heart beat invalid because of socket failed");
        }
    }
}
