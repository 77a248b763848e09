/*
 * Copies one sample's values at construction: the first three magnetics entries, the three
 * orientation angles, pressure and light; magnetics needs at least three elements.
 */
package com.norralin.naturelib;

final class SensorReading {

    float mx, my, mz, pitch, roll, azimuth, pressure, light;

    SensorReading(float[] magnetics, Orientation orientation, float pressure, float light) {
        this.mx = magnetics[0];
        this.my = magnetics[1];
        this.mz = magnetics[2];
        this.pitch = orientation.pitch;
        this.roll = orientation.roll;
        this.azimuth = orientation.azimuth;
        this.pressure = pressure;
        this.light = light;
    }
}
