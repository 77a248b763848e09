/*
 * Delivers messages posted by a BeaconLocationManager to that manager's listener on the handler's
 * thread. Each message kind calls one listener method. The status, position and error values are
 * read from the manager when the message is handled, not when it was posted. A message is dropped
 * when no listener is set, and unknown kinds are ignored.
 */
package com.norralin.naturelib;

import android.os.Handler;
import android.os.Message;

final class BeaconHandler extends Handler {
    private BeaconLocationManager owner;

    BeaconHandler(BeaconLocationManager owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            // Reconnect success carries no payload, so a fixed status code is passed.
            case ShituLocationManager.HANDLER_RECONNECT_OK:
                if(this.owner.mListener != null) {
                    this.owner.mListener.onGetStatus(ShituLocationListener.STATUS_RECONNECT_SUCCESS);
                }
                break;
            case ShituLocationManager.HANDLER_UPDATE_LOCATION:
                if(this.owner.mListener != null) {
                    this.owner.mListener.onGetLocation(this.owner.position);
                }
                break;
            case ShituLocationManager.HANDLER_NOTIFY_STATUS:
                if(this.owner.mListener != null) {
                    this.owner.mListener.onGetStatus(this.owner.statusCode);
                }
                break;
            case ShituLocationManager.HANDLER_NOTIFY_ERROR:
                if(this.owner.mListener != null) {
                    this.owner.mListener.onException(this.owner.errorMessage, this.owner.errorCode);
                }
        }

    }
}
