/*
 * Holds one long timestamp, written through the setter and returned by the getter; it starts at
 * zero.
 */
package com.norralin.naturelib;

final class TimestampHolder {
    private long timestamp;

    TimestampHolder() {
    }

    // Only the second argument is stored
    final void setTimestamp(long valleyToPeakTime, long timestamp, float valley, float peak) {
        this.timestamp = timestamp;
    }

    final long getTimestamp() {
        return this.timestamp;
    }

}
