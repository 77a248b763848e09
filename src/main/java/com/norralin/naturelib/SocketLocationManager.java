package com.norralin.naturelib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;

import com.norralin.data.ByteReader;

/**
 * Sends full sensor bundles to the positioning server and rebuilds the connection through
 * connect.
 */
final class SocketLocationManager extends NatureLocationCore {
    private PositionClient socketClient;
    private PositionHeader header;
    private boolean reconnectPending = false;
    private boolean firstConnect = true;

    SocketLocationManager(Context context, ShituLocationParameters param) {
        super(context, param);
        this.header = new PositionHeader(this.mContext, this.mPosParameters.getStoreId(), this.mPosParameters.getInitY(), this.mPosParameters.getInitX(), this.mPosParameters.getInitFloor(), this.mPosParameters.getLocType());
        this.socketClient = new PositionClient(this.mPosParameters.getHost(), this.mPosParameters.getPort(), this.header);
    }

    @Override
    final Position computePosition(float[] mx, float[] my, float[] mz, float[] pitch, float pressure, float[] roll, float[] azimuth, int windowSize, float stepX, float stepY, byte[] wifiData, int wifiSize, byte[] beaconData, int beaconSize, float pureStepX, float pureStepY, float[] light) throws PositionInvalidException {
        // With light disabled, light data is sent as an empty array.
        if(!this.mPosParameters.isLightEnable()) {
            light = new float[0];
        }

        ShituSocketDataBundle bundle = new ShituSocketDataBundle(mx, my, mz, pitch, pressure, roll, azimuth, stepX, stepY, wifiData, wifiSize, beaconData, beaconSize, windowSize, pureStepX, pureStepY, light);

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
    final void reconnect() {
        // reconnectPending makes connect call notifyNoData once the connection succeeds.
        this.reconnectPending = true;
        this.connect();
        this.debug("reconnect");
    }

    @Override
    final void connect() {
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

                // While no floor is known, the configured initial floor is sent as the area.
                header.setArea((short) (this.floor == NO_FLOOR ? this.mPosParameters.getInitFloor() : this.floor));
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
            this.reportError(String.valueOf(e.getMessage()), ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER);
        } catch (UnresolvedAddressException e) {
            Log.e("ShituNatureLocationLocal", "Unresolved address");
            this.reportError("Unresolved address", ShituLocationListener.ERROR_FAILED_CONNECTING_TO_SERVER);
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
    final void sendHeartbeat() throws PositionInvalidException {
        Log.d("NatureYunSocket", "heartbeat");

        try {
            byte[] response = this.socketClient.requestHeartbeat(new FloatPacket(this.pressure));
            // The first int of the reply is the area. NO_FLOOR leaves the floor unchanged, and a
            // different area posts EVENT_SWITCHFLOOR.
            int area = ByteReader.readInt(response, 0);
            this.debug("heartbeat area is " + area);
            if(area != NO_FLOOR && area != this.floor) {
                this.floor = area;
                this.eventHandler.sendEmptyMessage(EVENT_SWITCHFLOOR);
            }

            this.errorReported = false;
        } catch (IOException e) {
            // A socket failure reaches the caller as PositionInvalidException.
            throw new PositionInvalidException("heart beat invalid because of socket failed");
        }
    }
}
