/*
 * Serializable per-floor holder for an integer angle and float scale.
 */
package com.norralin.naturelib;

import java.io.Serializable;

final class FloorParams implements Serializable {
    public int floorAngle;
    public float scale;

    FloorParams() {
    }
}
