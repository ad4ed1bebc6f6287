/*
 * Tests the panel request tasks against a local HttpServer that answers with the b query parameter
 * as its body. setUp replaces the AsyncTask executor, so every queued task runs inline. One
 * main-looper idle then delivers each listener call into the shared received list, in the order
 * the tasks were executed. The expected lists therefore pin down both each task's parsing and the
 * order of its callbacks.
 */
package com.renvavo.niceibo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.milerix.ultra.utils.DaltvHttpSafe;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelRequestsTest {

    private HttpServer server;
    private final List<Object> received = new ArrayList<>();

    /** Answers /ok?b=BODY with BODY, anything else with 404. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("b");
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer carries none.
            // Any path other than /ok gets a 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String body) {
        // Uri.encode carries quotes, spaces and newlines in the body intact through the query
        // string.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ok?b=" + Uri.encode(body);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flagAndNameAnswersReachTheirListenersInTheirOrder() {
        new MyAsyncTask(url("FLAG='http://dns' NAME='a' NAME='b'"), (result, android, iphone, u) ->
                received.addAll(Arrays.asList(result, android, iphone, u))).execute();
        new MyAsyncTaskAdd(url("FLAG='pk' NAME='x'"), (android, pk) -> received.addAll(Arrays.asList(android, pk))).execute();
        new MyAsyncTask(url("nada"), (result, android, iphone, u) -> received.addAll(Arrays.asList(android, iphone))).execute();
        idle();
        // The first task passes the raw answer, the FLAG value, the last NAME ('b' wins over 'a')
        // and null. The second passes the NAME and then the FLAG. An answer with neither gives two
        // empty strings.
        assertEquals(Arrays.asList("FLAG='http://dns' NAME='a' NAME='b'", "http://dns", "b", null, "x", "pk", "", ""), received);
    }

    @Test
    public void rawAnswersArePassedOnAndJsonIsParsed() throws Exception {
        new CodeAsyncTask(url("linha1\nlinha2"), received::add).execute();
        new GrabAsyncTask("http://127.0.0.1:" + server.getAddress().getPort() + "/missing", received::add).execute();
        new parentalTask(RuntimeEnvironment.getApplication(), result -> received.add(result.optString("title")))
                .execute(url("{\"title\":\"Aviso\"}"));
        new parentalTask(RuntimeEnvironment.getApplication(), received::add).execute(url("sem json"));
        idle();
        // CodeAsyncTask drops the line break. GrabAsyncTask passes an empty string for the
        // bodiless 404. The answer that is not JSON adds nothing, so the list has three entries
        // for four tasks.
        assertEquals(Arrays.asList("linha1linha2", "", "Aviso"), received);
        // The HTTP helper gives an empty string for a null URL rather than throwing.
        assertEquals("", DaltvHttpSafe.get(null));
    }
}
