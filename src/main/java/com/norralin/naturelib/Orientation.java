package com.norralin.naturelib;

/**
 * Holds pitch, roll and azimuth.
 */
final class Orientation {
    /**
     * All angles start at 0, so an unset orientation reads as zero.
     */
    float pitch = 0f;
    float roll = 0f;
    float azimuth = 0f;
}
