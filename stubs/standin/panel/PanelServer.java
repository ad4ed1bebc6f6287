/*
 * Stand-in for the IPTV panel (a sign-in server that can't be had here): a small HTTP server on
 * 127.0.0.1 that answers the login screen's requests from the data file panel.properties.
 */
package standin.panel;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PanelServer {

    /** The data file, relative to the project's folder. */
    public static final File DATA = new File("stubs/standin/panel/panel.properties");

    private final HttpServer server;
    private final Properties data = new Properties();
    private final Gson gson = new Gson();

    private PanelServer(int port, File dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static PanelServer start(int port, File dataFile) throws IOException {
        return new PanelServer(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        if (path.equals("/api/notice")) {
            Map<String, String> notice = new HashMap<>();
            notice.put("title", data.getProperty("notice.title", ""));
            notice.put("content", data.getProperty("notice.content", ""));
            answer = gson.toJson(notice);
        } else if (path.equals("/api/playlists")) {
            List<Map<String, String>> playlists = new ArrayList<>();
            for (int i = 1; data.containsKey("playlist." + i + ".device"); i++) {
                if (data.getProperty("playlist." + i + ".device").equals(query.get("mac"))) {
                    Map<String, String> playlist = new HashMap<>();
                    playlist.put("name", data.getProperty("playlist." + i + ".name"));
                    playlist.put("url", data.getProperty("playlist." + i + ".url"));
                    playlists.add(playlist);
                }
            }
            answer = gson.toJson(playlists);
        } else if (path.equals("/api/login")) {
            int account = findAccount(query.get("username"));
            if (account > 0 && data.getProperty("account." + account + ".password").equals(query.get("password"))) {
                answer = "FLAG='" + data.getProperty("account." + account + ".dns") + "' NAME='"
                        + query.get("username") + "'";
            }
        } else if (path.equals("/api/code")) {
            for (int i = 1; data.containsKey("code." + i + ".code"); i++) {
                if (data.getProperty("code." + i + ".code").equals(query.get("code"))) {
                    int account = findAccount(data.getProperty("code." + i + ".username"));
                    Map<String, String> found = new HashMap<>();
                    found.put("username", data.getProperty("account." + account + ".username"));
                    found.put("password", data.getProperty("account." + account + ".password"));
                    found.put("dns", data.getProperty("account." + account + ".dns"));
                    answer = gson.toJson(found);
                }
            }
        }
        // Unknown accounts and codes get 404 with no body.
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The account's index in the data file, 0 when there is none. */
    private int findAccount(String username) {
        for (int i = 1; data.containsKey("account." + i + ".username"); i++) {
            if (data.getProperty("account." + i + ".username").equals(username)) return i;
        }
        return 0;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
