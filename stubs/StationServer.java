package com.ixritia.maha;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for an internet radio station, on localhost only. It serves an endless live stream
 * at / (a generated 440 Hz tone as 8 kHz 16-bit mono WAV, sent in real time until the client
 * disconnects) and SHOUTcast-style listener stats at /7.html:
 * {@code <html><body>current,status,peak,max,unique,bitrate,title</body></html>}, computed from
 * its own state: the listeners connected to the stream now, the most ever connected at once, the
 * configured max, the distinct client addresses among the connected listeners, the configured
 * bitrate, status 1 (on the air) and the configured title.
 *
 * <p>Run: {@code java stubs/StationServer.java PORT TITLE MAX BITRATE}; in-process:
 * {@code StationServer.start(port, title, max, bitrate)}, then {@code stop()}.
 */
public final class StationServer {
    private static final int SAMPLE_RATE = 8000;
    /** One tenth of a second of samples is sent per write. */
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String title;
    private final int maxListeners;
    private final int bitrate;

    /** Connected stream clients by address, with the number of streams each holds. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    private StationServer(int port, String title, int maxListeners, int bitrate) throws IOException {
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", this::serveStats);
        server.createContext("/", this::serveStream);
        // Every stream holds a thread for as long as its listener stays.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a station on 127.0.0.1:port. */
    public static StationServer start(int port, String title, int maxListeners, int bitrate) throws IOException {
        return new StationServer(port, title, maxListeners, bitrate);
    }

    /** Closes the port and drops every listener. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The status field is always 1 and the title is the fixed configured one, unlike a
            // SHOUTcast server, which reports 0 while no source is connected and gives the current
            // song title.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                    + bitrate + "," + escape(title);
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        // The configured max is only reported and never enforced, so listeners beyond it still
        // connect, unlike SHOUTcast, which turns away listeners over its limit.
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            // The advertised bitrate is only the configured number; the PCM actually sent runs at
            // 8000 samples of 16 bits each per second, 128 kbps, whatever this header says.
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // Length 0: the body is sent chunked, for as long as the client reads it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] chunk = new byte[CHUNK_SAMPLES * 2];
            long sample = 0;
            while (true) {
                for (int i = 0; i < CHUNK_SAMPLES; i++, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    chunk[2 * i] = (byte) value;
                    chunk[2 * i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the station stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    /** A WAV header whose sizes are as large as they go, since the stream never ends. */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE * 2);
        h[32] = 2; // bytes per frame
        h[34] = 16; // bits per sample
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF - 36);
        return h;
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }

    private static void putInt(byte[] h, int at, int v) {
        h[at] = (byte) v;
        h[at + 1] = (byte) (v >> 8);
        h[at + 2] = (byte) (v >> 16);
        h[at + 3] = (byte) (v >> 24);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/StationServer.java PORT TITLE MAX BITRATE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println("station \"" + args[1] + "\" on http://localhost:" + args[0] + "/ (stats at /7.html)");
    }
}
