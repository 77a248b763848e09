/*
 * Stand-in, not the real thing: it replaces the positioning server and the key and store-list
 * (licence) server that the SDK talks to, which can't be had here. JDK only; start it with
 *   java stubs/NatureServer.java
 * Settings: NATURE_PORT (positioning socket, default 20016), NATURE_HTTP_PORT (licence server,
 * default 20080). The positioning answers are plain, but each is computed from its request; the
 * licence server always refuses.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Starts an HTTP server whose two paths answer fixed JSON, then serves each accepted socket on its
 * own thread with length-prefixed frames read by read and written by reply. The first frame's
 * short at offset 12 becomes the area echoed by heartbeats (4-byte bodies) and by each 24-byte
 * position.
 */
public final class NatureServer {
    private static final int DATA_HEAD = 40;
    private static final int BEACON_ENTRY = 23;

    public static void main(String[] args) throws IOException {
        int port = setting("NATURE_PORT", 20016);
        int httpPort = setting("NATURE_HTTP_PORT", 20080);

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/validate", exchange -> answer(exchange, "{\"status\":400}"));
        http.createContext("/stores", exchange -> answer(exchange, "{\"auth\":\"fail\"}"));
        http.start();

        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        System.out.println("NatureServer listening on " + port + " and " + httpPort);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static int setting(String name, int fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    /** The licence server: every request is read and refused. */
    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One connection: the header first, then heartbeats and data packets. */
    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            short area = ByteBuffer.wrap(read(in)).getShort(12);
            reply(out, "OK".getBytes(StandardCharsets.US_ASCII));
            while (true) {
                byte[] body = read(in);
                if (body.length == 4) {
                    reply(out, ByteBuffer.allocate(4).putInt(area).array());
                } else {
                    reply(out, position(body, area));
                }
            }
        } catch (IOException e) {
            // the client went away, or sent a packet that doesn't decode
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    private static void reply(DataOutputStream out, byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /** Decodes a data packet and answers the 24-byte position computed from it. */
    static byte[] position(byte[] body, short area) throws IOException {
        ByteBuffer packet = ByteBuffer.wrap(body);
        if (body.length < DATA_HEAD) {
            throw new IOException("data packet too short: " + body.length);
        }
        int samples = packet.getInt(0);
        int lights = packet.getInt(4);
        int wifiNum = packet.getInt(28);
        int wifiBytes = packet.getInt(32);
        int beaconNum = packet.getInt(36);
        // Beacon bytes are what remains; e.g. 100 bytes, 1 sample, 0 lights, 14 Wi-Fi bytes give
        // 100-40-24-14=22, not a multiple of 23, so it throws.
        int beaconBytes = body.length - DATA_HEAD - 4 * (6 * samples + lights) - wifiBytes;
        if (samples < 0 || lights < 0 || wifiBytes < 0 || beaconBytes < 0 || beaconBytes % BEACON_ENTRY != 0) {
            throw new IOException("data packet doesn't decode");
        }
        boolean empty = samples == 0 && wifiNum == 0 && beaconNum == 0;
        return ByteBuffer.allocate(24)
                .putInt(samples)
                .putShort(area)
                .putFloat(samples)
                .putFloat(wifiNum + beaconNum)
                .putFloat(empty ? 95f : 1f)
                .put((byte) 'd')
                .put((byte) (samples > 0 ? 2 : 3))
                .putFloat(0f)
                .array();
    }
}
