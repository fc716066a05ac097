// Stand-in for the outside servers this app talks to (a radio station's Shoutcast v1 server,
// a podcast/playlist host and a file host), which cannot be reached here: for local runs and tests.
// Start: java stubs/StandInServer.java <port> <dir>   (JDK 17, JDK only; binds to 127.0.0.1)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class StandInServer {
    /**
     * Only reported in /7.html. live() never checks it, so connections beyond 32 are still served,
     * unlike a Shoutcast v1 server, which refuses listeners once its configured maximum is
     * reached.
     */
    static final int MAX_LISTENERS = 32;
    static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    static int port;
    static Path dir;
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    static volatile String title = "";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("usage: java StandInServer.java <port> <dir>");
        port = Integer.parseInt(args[0]);
        dir = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer on http://127.0.0.1:" + port + "/ serving " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!ex.getRequestMethod().equals("GET")) send(ex, 405, "text/plain", "GET only\n");
            else if (path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
            else if (path.equals("/feed.xml")) send(ex, 200, "application/rss+xml; charset=utf-8", feed(base(ex)));
            else if (path.equals("/playlist.m3u")) send(ex, 200, "audio/x-mpegurl", m3u(base(ex)));
            else if (path.equals("/playlist.pls")) send(ex, 200, "audio/x-scpls", pls(base(ex)));
            else if (path.equals("/live") || path.equals("/stream")) live(ex);
            else if (path.equals("/7.html")) send(ex, 200, "text/html", stats());
            else send(ex, 404, "text/plain", "not found\n");
        }
    }

    static void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 400, "text/plain", "bad file name\n");
        } else if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found\n");
        } else {
            ex.getResponseHeaders().set("Content-Type", contentType(name));
            ex.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, ex.getResponseBody());
        }
    }

    static String feed(String base) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
            + "<title>Stand-in podcast</title>\n<link>" + base + "/</link>\n"
            + "<description>Audio files served by the local stand-in server</description>\n");
        for (String name : audioFiles()) {
            sb.append("<item><title>" + xml(name) + "</title><enclosure url=\"" + xml(url(base, name))
                + "\" type=\"" + contentType(name) + "\" length=\"" + Files.size(dir.resolve(name)) + "\"/></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    static String m3u(String base) throws IOException {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String name : audioFiles()) sb.append(url(base, name) + "\n");
        return sb.toString();
    }

    static String pls(String base) throws IOException {
        List<String> names = audioFiles();
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 1; i <= names.size(); i++) {
            String name = names.get(i - 1);
            sb.append("File" + i + "=" + url(base, name) + "\nTitle" + i + "=" + stripExt(name) + "\n");
        }
        return sb.append("NumberOfEntries=" + names.size() + "\nVersion=2\n").toString();
    }

    static void live(HttpExchange ex) throws IOException {
        String name = loopedFile();
        if (name == null) { send(ex, 503, "text/plain", "no audio file to stream\n"); return; }
        byte[] audio = Files.readAllBytes(dir.resolve(name));
        title = stripExt(name);
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        ex.getResponseHeaders().set("icy-name", "Stand-in Radio");
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate(dir.resolve(name))));
        uniqueClients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            // A Shoutcast v1 server answers with an ICY status line. When the client sends
            // Icy-MetaData: 1, it inserts title blocks every icy-metaint bytes. This one answers
            // plain HTTP 200, chunked, with audio bytes only, so the title is available only
            // through /7.html.
            ex.sendResponseHeaders(200, 0); // 0 = chunked, no Content-Length
            OutputStream out = ex.getResponseBody();
            for (int pos = 0; ; ) { // loop the file, 8 KiB every 50 ms, until the client goes away
                int n = Math.min(8192, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException clientGoneOrServerStopping) { // the stream ends here
        } finally {
            listeners.decrementAndGet();
        }
    }

    static String stats() throws IOException {
        String name = loopedFile(); // null: no audio file, so no source (STATUS 0)
        String t = title.isEmpty() && name != null ? stripExt(name) : title;
        return "<html><body>" + listeners.get() + "," + (name == null ? 0 : 1) + "," + peak.get() + ","
            + MAX_LISTENERS + "," + uniqueClients.size() + "," + (name == null ? 0 : bitrate(dir.resolve(name)))
            + "," + t + "</body></html>";
    }

    /** kbit/s of the file: from the first MP3 frame header, or a WAV header's byte rate; else 128. */
    static int bitrate(Path file) {
        byte[] head;
        try {
            head = Files.readAllBytes(file); // the files here are small
        } catch (IOException unreadable) {
            return 128;
        }
        if (head.length >= 32 && new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return ByteBuffer.wrap(head, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        }
        if (!file.toString().toLowerCase().endsWith(".mp3")) return 128; // no header we can read
        int i = 0;
        if (head.length >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') { // skip an ID3v2 tag
            i = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        for (; i + 3 < head.length; i++) {
            if ((head[i] & 0xff) != 0xff || (head[i + 1] & 0xe0) != 0xe0) continue; // no frame sync here
            int version = (head[i + 1] >> 3) & 3; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int layer = (head[i + 1] >> 1) & 3;   // 1 = Layer III
            int index = (head[i + 2] >> 4) & 0xf;
            if (layer == 1 && version != 1 && index != 0 && index != 15) {
                return version == 3 ? MPEG1_L3_KBPS[index] : MPEG2_L3_KBPS[index];
            }
        }
        return 128;
    }

    /** The file /live loops: the first MP3 by name, else the first audio file by name. */
    static String loopedFile() throws IOException {
        List<String> names = audioFiles();
        return names.stream().filter(n -> n.endsWith(".mp3")).findFirst().orElse(names.isEmpty() ? null : names.get(0));
    }

    /** Names of the audio files in the folder, sorted. */
    static List<String> audioFiles() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).map(f -> f.getFileName().toString())
                .filter(n -> !contentType(n).equals("application/octet-stream")).sorted().toList();
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".ogg") ? "audio/ogg"
            : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port : host);
    }

    static String url(String base, String name) {
        return base + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes); // handle() closes the exchange
    }
}
