package com.norralin.naturelib;

/**
 * Per-floor angle and scale, stored by floor number in a store's SparseArray.
 */
final class FloorParams {
    public int floorAngle;
    public float scale;

    FloorParams() {
    }
}
