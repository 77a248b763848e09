/*
 * Client that sends packets over SocketClient and returns the raw reply bytes, or parses a reply
 * into a Position; the header packet is fixed at construction.
 */
package com.norralin.naturelib;

import java.io.IOException;

final class PositionClient extends SocketClient {

    private PositionHeader header;
    public PositionClient(String server, int port, PositionHeader header) {
        super(server, port);
        this.header = header;
    }

    /**
     * connect must have been called first, otherwise sendAndRead throws.
     */
    public final byte[] requestHeaderBytes() throws IOException {
        return this.sendAndRead(this.header);
    }

    public final byte[] requestHeartbeat(FloatPacket packet) throws IOException {
        return this.sendAndRead(packet);
    }

    public final Position requestPosition(DataPacket packet) throws IOException {
        byte[] pos = this.sendAndRead(packet);
        // An IllegalArgumentException from parsing the reply is printed and null returned;
        // IOException from sending propagates to the caller.
        try {
            return new Position(pos);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
