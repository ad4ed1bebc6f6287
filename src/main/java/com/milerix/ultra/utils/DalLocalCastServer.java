/*
 * Serves media from the phone to a TV. start registers a source under a random id in SOURCES,
 * makes sure a listening socket is bound to the Wi-Fi address, and returns the id's URL. An
 * acceptor thread hands each connection to its own worker, which runs serve. serve checks the path
 * or the proxy query against SOURCES, then either writes the one-entry playlist or calls relay,
 * which streams the source with the client's Range and stamps lastMediaRequestAtMs for each
 * successful chunk. SOURCES is shared under the class lock, and one connection carries one
 * request.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small HTTP server on the phone's Wi-Fi address that lets a TV reach the current channel or VOD
 * through the phone. An MP4/M4V source is streamed as "/ID.mp4"; any other source is offered as
 * the HLS playlist "/ID.m3u8", whose single media entry is the source fetched through
 * "/proxy?u=SOURCE". Only registered sources are served or proxied.
 */
public final class DalLocalCastServer {

    private static final String TAG = "DalLocalCastServer";
    private static final int MAX_SOURCES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keeps the ids in insertion order. removeEldestEntry drops the oldest entry when a 17th is
     * added, so at most 16 sources stay servable. start is static synchronized and serve locks the
     * class, so all access goes through the same lock.
     */
    private static final Map<String, String> SOURCES =
            new LinkedHashMap<String, String>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_SOURCES;
                }
            };
    /**
     * serverSocket and boundHost change only in ensureServer, which runs under the class lock from
     * start.
     */
    private static ServerSocket serverSocket;
    private static String boundHost;
    // SystemClock time of the last media byte or media request since the latest start()
    // registered its source; -1 means none yet
    private static volatile long lastMediaRequestAtMs = -1L;

    private DalLocalCastServer() {
    }

    /**
     * Registers the source and returns its phone-served URL, or "" when the phone has no Wi-Fi
     * address or the server cannot start. The server is started once and reused; it is rebound
     * only when the Wi-Fi address changes. The TV applies the start position itself.
     */
    public static synchronized String start(Activity activity, String sourceUrl, String title,
                                            long startPositionMs) {
        String source = sourceUrl == null ? "" : sourceUrl.trim();
        // Only sources whose text starts with http are accepted, which also keeps the empty string
        // out of SOURCES.
        if (activity == null || !source.startsWith("http")) {
            return "";
        }
        String host = wifiAddress(activity);
        if (TextUtils.isEmpty(host)) {
            Log.w(TAG, "No Wi-Fi address; local cast server not offered");
            return "";
        }
        try {
            ensureServer(host);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start local cast server on " + host, e);
            return "";
        }
        // A random non-negative long in hex, 1 to 16 digits long. Masking with Long.MAX_VALUE
        // clears the sign bit, so -1 becomes 7fffffffffffffff.
        String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        SOURCES.put(id, source);
        // Resets the media clock, so earlier traffic no longer counts toward
        // hasRecentMediaRequest.
        lastMediaRequestAtMs = -1L;
        String url = "http://" + host + ":" + serverSocket.getLocalPort() + "/" + id
                + (isMp4(source) ? ".mp4" : ".m3u8");
        Log.d(TAG, "Local cast URL " + url + " title=" + title + " start=" + startPositionMs);
        return url;
    }

    /**
     * Used for the proxy query value; null encodes as an empty string.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * True when a client fetched media (the .mp4 stream or /proxy) within the last windowMs,
     * counting every chunk sent, not only the start of the request. Media sent before the latest
     * start() registered its source does not count.
     */
    public static boolean hasRecentMediaRequest(long windowMs) {
        long last = lastMediaRequestAtMs;
        // For example, with windowMs 5000, a last chunk at 1000 ms and now at 5500 ms, the gap of
        // 4500 is within the window, so the result is true. elapsedRealtime keeps counting during
        // sleep.
        return last >= 0L && SystemClock.elapsedRealtime() - last <= windowMs;
    }

    private static String wifiAddress(Activity activity) {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            if (ip == 0) {
                return "";
            }
            // WifiInfo gives the IPv4 address with its first byte in the low bits
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                    + ((ip >>> 24) & 0xff);
        } catch (Throwable t) {
            Log.w(TAG, "Unable to read Wi-Fi address", t);
            return "";
        }
    }

    /**
     * Reuses the open socket for the same host. Otherwise it closes the old socket, which makes
     * the old acceptor's accept throw and its loop end, and binds a new one.
     */
    private static void ensureServer(String host) throws IOException {
        if (serverSocket != null && !serverSocket.isClosed() && host.equals(boundHost)) {
            return;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        // Port 0 picks any free port, with a backlog of 16, on the Wi-Fi address only.
        final ServerSocket server = new ServerSocket(0, 16, InetAddress.getByName(host));
        serverSocket = server;
        boundHost = host;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        // Each connection gets its own daemon thread, so a long media relay does
                        // not hold up other requests such as the playlist.
                        final Socket client = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "DalLocalCastClient");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // An accept failure after close is expected when the socket is replaced,
                        // so it is not logged.
                        if (!server.isClosed()) {
                            Log.w(TAG, "Local cast server accept failed", e);
                        }
                    }
                }
            }
        }, "DalLocalCastServer");
        acceptor.setDaemon(true);
        acceptor.start();
        Log.d(TAG, "Local cast server listening on " + host + ":" + server.getLocalPort());
    }

    private static void serve(Socket client) {
        try {
            // Reads of the request give up after 20 s of silence from the client.
            client.setSoTimeout(20000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String range = null;
            String line;
            // Headers end at the first empty line. Only Range is kept, to be passed on to the
            // source.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            // For example, "GET /1a2b3c.m3u8 HTTP/1.1" gives method GET and target /1a2b3c.m3u8.
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2) {
                writeHead(out, 400, "Bad Request", "text/plain", -1L, null);
                return;
            }
            String method = parts[0];
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                writeHead(out, 405, "Method Not Allowed", "text/plain", -1L, null);
                return;
            }
            // A HEAD request gets the same status and headers as GET, without a body.
            boolean head = "HEAD".equals(method);
            String target = parts[1];
            int query = target.indexOf('?');
            String path = query >= 0 ? target.substring(0, query) : target;
            String source;
            if ("/proxy".equals(path)) {
                // The proxy serves only a decoded u value equal to a registered source, so it
                // fetches no other URL. A missing u decodes to an empty string, which start never
                // registers, so the reply is 404.
                String u = queryParameter(query >= 0 ? target.substring(query + 1) : "", "u");
                synchronized (DalLocalCastServer.class) {
                    source = SOURCES.containsValue(u) ? u : null;
                }
                if (source == null) {
                    writeHead(out, 404, "Not Found", "text/plain", -1L, null);
                    return;
                }
            } else {
                int dot = path.lastIndexOf('.');
                // For example, /1a2b3c.m3u8 gives id 1a2b3c and extension .m3u8; dot > 1 requires
                // at least one id character after the slash.
                String id = dot > 1 ? path.substring(1, dot) : "";
                String extension = dot > 1 ? path.substring(dot) : "";
                synchronized (DalLocalCastServer.class) {
                    source = SOURCES.get(id);
                }
                // The extension must match the one start chose for this source, so an MP4 id is
                // not reachable as .m3u8, and the reverse.
                if (source == null || !extension.equals(isMp4(source) ? ".mp4" : ".m3u8")) {
                    writeHead(out, 404, "Not Found", "text/plain", -1L, null);
                    return;
                }
                if (".m3u8".equals(extension)) {
                    // The playlist points back at the local address and port this client connected
                    // to, so the client can reach the proxy URL.
                    String base = "http://" + client.getLocalAddress().getHostAddress() + ":"
                            + client.getLocalPort();
                    byte[] playlist = playlist(base, source).getBytes(StandardCharsets.UTF_8);
                    writeHead(out, 200, "OK", "application/vnd.apple.mpegurl",
                            playlist.length, null);
                    if (!head) {
                        out.write(playlist);
                    }
                    out.flush();
                    return;
                }
            }
            // MP4 ids and proxy requests both stream the source, passing the client's Range on.
            relay(source, head, range, out);
        } catch (IOException e) {
            Log.d(TAG, "Local cast client ended: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One media entry, the source through /proxy; the receiver reads it as one long segment. */
    private static String playlist(String base, String source) {
        return "#EXTM3U\n"
                + "#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:10.0,\n"
                + base + "/proxy?u=" + urlEncode(source) + "\n"
                + "#EXT-X-ENDLIST\n";
    }

    /**
     * Fetches the source, passing the client's Range on and the source's status, Content-Type,
     * Content-Range and Content-Length back.
     */
    private static void relay(String source, boolean head, String range, OutputStream out)
            throws IOException {
        HttpURLConnection connection;
        int code;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // HEAD is passed on, so the source replies with headers only.
            connection.setRequestMethod(head ? "HEAD" : "GET");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            // When the source cannot be reached, the client gets a 502 and nothing else has been
            // written.
            code = connection.getResponseCode();
        } catch (IOException e) {
            Log.w(TAG, "Local cast source unreachable: " + e.getMessage());
            writeHead(out, 502, "Bad Gateway", "text/plain", -1L, null);
            return;
        }
        try {
            // Status and headers pass through even for non-2xx codes, such as 206 for a ranged
            // request or 404.
            boolean ok = code >= 200 && code < 300;
            String type = connection.getContentType();
            // When the source gives no Content-Type, the type is chosen from the URL: MP4 for .mp4
            // or .m4v, MPEG-TS otherwise.
            if (TextUtils.isEmpty(type)) {
                type = isMp4(source) ? "video/mp4" : "video/mp2t";
            }
            String message = connection.getResponseMessage();
            // getContentLengthLong returns -1 when the length is unknown, and writeHead then omits
            // Content-Length.
            writeHead(out, code, TextUtils.isEmpty(message) ? (ok ? "OK" : "Error") : message,
                    type, connection.getContentLengthLong(),
                    connection.getHeaderField("Content-Range"));
            if (head) {
                out.flush();
                return;
            }
            // A non-2xx response streams the error body instead, which may be null.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                out.flush();
                return;
            }
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (ok) {
                        // Stamped per chunk, and only for 2xx responses, so a long stream counts
                        // as recent for as long as it flows, while error bodies never count.
                        lastMediaRequestAtMs = SystemClock.elapsedRealtime();
                    }
                }
                out.flush();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes only the status line and headers; callers write any body afterwards. A negative
     * length omits Content-Length, and a null contentRange omits Content-Range.
     */
    private static void writeHead(OutputStream out, int code, String message, String type,
                                  long length, String contentRange) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0L) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        head.append("Accept-Ranges: bytes\r\n");
        // Cast receivers load HLS with XHR, which needs CORS
        head.append("Access-Control-Allow-Origin: *\r\n");
        // One request per connection, which matches serve closing the socket when it is done.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String queryParameter(String query, String name) {
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * A case-insensitive substring match anywhere in the URL, so a query or path containing .mp4
     * counts as well.
     */
    private static boolean isMp4(String url) {
        String lower = url.toLowerCase();
        return lower.contains(".mp4") || lower.contains(".m4v");
    }
}
