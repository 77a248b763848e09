/*
 * Non-blocking TCP client for request and reply exchanges. connect opens the channel within 4500
 * ms; sendAndRead then writes one packet and reads a reply whose first 4 bytes give the body
 * length, giving up after 5000 ms without data; close ends it. One 10240-byte buffer serves
 * sending and reading in every call, so overlapping calls would share it.
 */
package com.norralin.naturelib;

import com.norralin.data.ByteReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class SocketClient {

    private String host;
    private int port;
    private InetSocketAddress address;
    private SocketChannel channel;
    private ByteBuffer buffer = null;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final void connect() throws IOException {
        // A connected channel from an earlier connect is closed before a new one replaces it.
        if (channel != null && channel.isConnected()) {
            this.close();
        }

        address = new InetSocketAddress(host, port);
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.connect(address);
        long t = System.currentTimeMillis();
        while (!channel.finishConnect()) {
            // finishConnect is polled without sleeping; past 4500 ms the channel is closed, so a
            // later sendAndRead fails with the unconnected-socket IOException.
            if ((System.currentTimeMillis() - t) > 4500) {
                channel.close();
                throw new IOException("socket connect timeout.");
            }
            // Allocates the direct buffer only if connecting had to wait. Otherwise sendAndRead
            // allocates a heap buffer.
            if (buffer == null)
                buffer = ByteBuffer.allocateDirect(10240);
        }
    }

    /**
     * 发送请求数据包，获取响应数据
     *
     * @param packet 需要发送的内容格式
     * @return 服务器返回的数据
     */
    public final byte[] sendAndRead(DataPacket packet) throws IOException {
        // 做一下数据合法性检查
        if (channel == null) {
            throw new IllegalStateException("before sendAndRead(), you should invoke the connect() method");
        }
        if (!channel.isConnected()) {
            throw new IOException("can't send to an unconnected socket");
        }

        /**
         * send request
         */
        if (buffer == null) {
            buffer = ByteBuffer.allocate(10240);
        }
        buffer.clear();
        if (packet != null) {
            // The packet's whole backing array is copied regardless of its position, so a packet
            // over 10240 bytes makes put throw BufferOverflowException.
            buffer.put(packet.toByteBuffer().array());
        } else {
            buffer.putInt(0);
        }
        buffer.flip();
        // write on a non-blocking channel may send only part, so it repeats until the buffer is
        // drained.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        buffer.clear();

        /**
         * read response
         */
        long t = System.currentTimeMillis();
        while (true) {
            if (buffer.position() >= 4) {
                // the first 4 bytes hold the length of the response body
                byte[] lengthBytes = new byte[]{buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)};
                int length = ByteReader.readInt(lengthBytes, 0);
                // With a head of 12, 10 bytes received give 6 < 12 and reading goes on; 16 give
                // 12, and the bytes from position 4 on are returned.
                if (buffer.position() - 4 >= length) {
                    buffer.flip();
                    buffer.position(4);
                    byte[] data = new byte[buffer.remaining()];
                    int index = 0;
                    for (int position = buffer.position(); position < buffer.limit(); position++) {
                        data[index++] = buffer.get(position);
                    }
                    return data;
                }
            }

            int len = channel.read(buffer);
            // End of stream (-1) is treated like an empty read; 5000 ms without any data throws,
            // and each read with data restarts that clock.
            if (len == -1 || len == 0) {
                if ((System.currentTimeMillis() - t) > 5000) {
                    throw new IOException("read time out");
                }
            }

            if (len == -1 || len == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                t = System.currentTimeMillis();
            }
        }
    }

    /**
     * 停止socket服务，关闭stream
     */
    public final void close() throws IOException {
        // Throws if connect was never called. channel.close is called only while the channel is
        // connected.
        if (channel == null) {
            throw new IOException("can't close an null socket");
        }
        if (channel.isConnected()) {
            channel.close();
        }
    }
}
