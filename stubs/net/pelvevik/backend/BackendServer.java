// Stand-in for the SDK's REST backend, which can't be reached here; see the class comment.
package net.pelvevik.backend;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's REST backend, which can't be reached here. Issues device IDs, serves each
 * app key's settings from a JSON file (appKey to settings object), and keeps and prints every
 * request. It answers on a plain socket, one request per connection, rather than on the JDK's
 * HttpServer, because that one always overwrites the Date header with the real time and a test
 * needs to shift it.
 */
public class BackendServer {
    private static final Set<String> POST_PATHS = Set.of("device-status", "device-alias/cached",
            "device-alias", "beacons/battery", "beacons/last-seen", "events", "positions",
            "bluetooth-observations", "steps");
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * One request as it arrived. The path is relative to /prod/, e.g. "device-alias/cached".
     */
    public static final class Received {
        public final String method, path, body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final ServerSocket socket;
    private final Thread thread = new Thread(this::serveAll, "BackendServer");
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile long clockOffsetMillis = 0;

    /**
     * Binds 127.0.0.1 at once (port 0 picks a free one). A null settingsFile starts with no app
     * keys; putSettings adds them.
     */
    public BackendServer(int port, String settingsFile) throws IOException, JSONException {
        if (settingsFile != null) {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String appKey = keys.next();
                settings.put(appKey, all.getJSONObject(appKey).toString());
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread.setDaemon(true);
    }

    public int start() {
        thread.start();
        return getPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) { }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The URL to point API at: http://127.0.0.1:<port>/prod/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/prod/";
    }

    /** Shifts the time sent in each response's Date header. */
    public void setClockOffsetMillis(long clockOffsetMillis) {
        this.clockOffsetMillis = clockOffsetMillis;
    }

    public void putSettings(String appKey, String settingsJson) {
        settings.put(appKey, settingsJson);
    }

    public String getSettings(String appKey) {
        return settings.get(appKey);
    }

    /** Every request that carried a token, in arrival order. */
    public List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    /**
     * Counts requests to exactly this path, or, for a path ending in "/" such as "settings/", to
     * every path under it.
     */
    public int count(String path) {
        int count = 0;
        for (Received request : received) {
            if (path.endsWith("/") ? request.path.startsWith(path) : request.path.equals(path)) {
                ++count;
            }
        }
        return count;
    }

    private void serveAll() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                connection.setSoTimeout(10000);
                serve(connection);
            } catch (IOException | RuntimeException ignored) { }
        }
    }

    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String token = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("x-cognito-token")) {
                token = line.substring(colon + 1).trim();
            } else if (name.equalsIgnoreCase("content-length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String method = requestLine[0];
        String path = requestLine[1].startsWith("/prod/") ? requestLine[1].substring(6) : null;

        int code = 404;
        String reply = "";
        if (token == null || token.isEmpty()) {
            code = 401;
        } else if (path != null) {
            Received request = new Received(method, path, body);
            received.add(request);
            System.out.println("BACKEND " + request);

            String[] parts = path.split("/");
            String appSettings = parts.length == 3 && (parts[0].equals("settings") || parts[0].equals("debug-settings"))
                    ? settings.get(parts[1]) : null;
            if (method.equals("GET") && path.equals("registration")) {
                code = 200;
                reply = "{\"deviceID\":\"" + UUID.randomUUID() + "\"}";
            } else if (method.equals("GET") && appSettings != null) {
                code = 200;
                reply = appSettings;
            } else if (method.equals("POST") && POST_PATHS.contains(path)) {
                code = 200;
            }
        }

        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = connection.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 401 ? " Unauthorized" : " Not Found")
                + "\r\nDate: " + RFC_1123.format(Instant.now().plusMillis(clockOffsetMillis))
                + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    /**
     * Usage: BackendServer <port> <settings file>. Serves until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("BACKEND listening on " + server.getBaseUrl());
        server.thread.join();
    }
}
