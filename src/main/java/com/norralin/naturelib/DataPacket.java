package com.norralin.naturelib;

import java.nio.ByteBuffer;

/**
 * Objects can be converted to a DataPacket for sending between server and clients.
 */
interface DataPacket {
    /**
     * SocketClient sends the backing array whole, so the buffer must be array-backed and exactly
     * the packet size.
     */
    ByteBuffer toByteBuffer();
}
