/*
 * Builds an 8-byte big-endian packet: the int 4 (SIZE >> 1), then the float; toByteBuffer returns
 * that same buffer on each call.
 */
package com.norralin.naturelib;

import java.nio.ByteBuffer;

/**
 * A float data packet.
 */
final class FloatPacket implements DataPacket {

    private final ByteBuffer buffer = ByteBuffer.allocate(SIZE);

    private static final int SIZE = 8;

    FloatPacket(float value) {
        this.buffer.putInt(SIZE >> 1);
        this.buffer.putFloat(value);
    }

    @Override
    public final ByteBuffer toByteBuffer() {
        return buffer;
    }
}
