package com.ixritia.maha;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the podcast's feed host, on localhost only. It builds an RSS 2.0 feed at
 * /feed.xml from the episode files in a folder, anew on each request (so a file added to the
 * folder shows on the next refresh), and serves each file at /episodes/NAME with its Content-Type
 * (audio/wav for .wav, audio/mpeg for .mp3) and Content-Length.
 *
 * <p>Each item: the title is the first line of the sidecar NAME.txt (or BASENAME.txt), else the
 * file name; the description is the rest of the sidecar; the pubDate is the file's modification
 * time (RFC 822); itunes:duration comes from a WAV header (data bytes / byte rate); the enclosure
 * gives the URL, length and type. Newest files come first.
 *
 * <p>It is in the app's package so the tests can call it; it still runs on its own:
 * {@code java stubs/FeedServer.java [DIR [PORT]]} (defaults stubs/episodes and 8765); in-process:
 * {@code FeedServer.start(port, dir)}, then {@code stop()}.
 */
public final class FeedServer {
    static final String CHANNEL_TITLE = "Sample Podcast";
    static final String CHANNEL_AUTHOR = "Sample Author";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dir;
    private final int port;

    private FeedServer(int port, File dir) throws IOException {
        this.port = port;
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/episodes/", this::serveEpisode);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving the episodes of dir on 127.0.0.1:port. */
    public static FeedServer start(int port, File dir) throws IOException {
        return new FeedServer(port, dir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        if (!"/feed.xml".equals(exchange.getRequestURI().getPath())) {
            notFound(exchange);
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port) + "/episodes/";
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n");
        xml.append("<channel>\n");
        xml.append("  <title>").append(escape(CHANNEL_TITLE)).append("</title>\n");
        xml.append("  <link>").append(escape(base)).append("</link>\n");
        xml.append("  <description>Episodes served by the feed stub.</description>\n");
        xml.append("  <itunes:author>").append(escape(CHANNEL_AUTHOR)).append("</itunes:author>\n");
        for (File file : episodes()) {
            String[] sidecar = sidecar(file);
            String title = sidecar != null && sidecar[0].length() > 0 ? sidecar[0] : file.getName();
            String description = sidecar != null ? sidecar[1] : "";
            String url = base + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            xml.append("  <item>\n");
            xml.append("    <title>").append(escape(title)).append("</title>\n");
            xml.append("    <description>").append(escape(description)).append("</description>\n");
            xml.append("    <pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n");
            xml.append("    <guid isPermaLink=\"true\">").append(escape(url)).append("</guid>\n");
            int seconds = wavSeconds(file);
            if (seconds >= 0) {
                xml.append("    <itunes:duration>").append(duration(seconds)).append("</itunes:duration>\n");
            }
            xml.append("    <enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file.getName())).append("\"/>\n");
            xml.append("  </item>\n");
        }
        xml.append("</channel>\n</rss>\n");

        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveEpisode(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || name.endsWith(".txt")
                || !file.isFile()) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody(); InputStream in = Files.newInputStream(file.toPath())) {
            in.transferTo(out);
        }
    }

    /** The folder's episode files (all but sidecars and hidden files), newest first. */
    private List<File> episodes() {
        File[] files = dir.listFiles();
        List<File> episodes = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().startsWith(".") && !file.getName().endsWith(".txt")) {
                    episodes.add(file);
                }
            }
        }
        episodes.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return episodes;
    }

    /** The sidecar NAME.txt, else BASENAME.txt; null when there is neither. */
    private File sidecarFile(File file) {
        File sidecar = new File(dir, file.getName() + ".txt");
        if (!sidecar.isFile()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            sidecar = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".txt");
        }
        return sidecar.isFile() ? sidecar : null;
    }

    /** {title, description} from the sidecar's first line and the rest; null without one. */
    private String[] sidecar(File file) throws IOException {
        File sidecar = sidecarFile(file);
        if (sidecar == null) {
            return null;
        }
        String text = new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        if (newline < 0) {
            return new String[] {text.trim(), ""};
        }
        return new String[] {text.substring(0, newline).trim(), text.substring(newline + 1).trim()};
    }

    /** Whole seconds of a WAV file (data bytes / byte rate, rounded), or -1 if it isn't one. */
    private static int wavSeconds(File file) {
        if (!file.getName().toLowerCase(Locale.US).endsWith(".wav")) {
            return -1;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) {
                return -1;
            }
            in.skipBytes(4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, StandardCharsets.US_ASCII))) {
                return -1;
            }
            long byteRate = -1;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                String chunk = new String(id, StandardCharsets.US_ASCII);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(chunk)) {
                    in.skipBytes(8);
                    byteRate = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                } else if ("data".equals(chunk) && byteRate > 0) {
                    return (int) ((size + byteRate / 2) / byteRate);
                }
                in.seek(next);
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** h:mm:ss from an hour on, else m:ss. */
    private static String duration(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/episodes");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        if (!dir.isDirectory()) {
            System.err.println("usage: java stubs/FeedServer.java [DIR [PORT]] (no folder " + dir + ")");
            System.exit(2);
        }
        start(port, dir);
        System.out.println("feed of " + dir + " on http://localhost:" + port + "/feed.xml");
    }
}
