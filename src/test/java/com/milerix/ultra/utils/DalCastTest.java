/*
 * Drives DalGoogleCast.castCurrent end to end under Robolectric. A CastTvProvider route named TV
 * is added to MediaRouter, and a local HttpServer serves the media. The tests then pick the TV in
 * the picker dialog and wait for the "Enviado para" toast. setUp clears MediaRouter's global and
 * DalGoogleCast's static fields before building the activity, because both outlive a test. Casting
 * continues on other threads, so the helpers alternate short sleeps with idling the main looper
 * until a condition holds, and serveMedia decides per path whether to answer with an MP4 header,
 * MPEG-TS packets or 404.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.cast.CastTvProvider;
import standin.dlna.DlnaTv;

@RunWith(RobolectricTestRunner.class)
public class DalCastTest {

    /**
     * The route name the provider advertises; it must appear both as the picker's first item and
     * in the success toast.
     */
    private static final String TV = "TV da Sala";

    /**
     * Synchronized because the HttpServer's handler threads add paths while the test thread reads
     * them.
     */
    private final List<String> mediaHits = Collections.synchronizedList(new ArrayList<String>());
    private Activity activity;
    private CastTvProvider tv;
    private HttpServer media;
    private String base;

    @Before
    public void setUp() throws Exception {
        // With the static global cleared, getInstance builds a new router for this test's
        // activity, so providers added by earlier tests are gone.
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        resetCastState();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        tv = new CastTvProvider(activity, TV);
        MediaRouter.getInstance(activity).addProvider(tv);
        // The "media": an MP4 header for .mp4 paths (and 10.ts), MPEG-TS packets for .ts paths
        media = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        media.createContext("/", this::serveMedia);
        media.start();
        base = "http://127.0.0.1:" + media.getAddress().getPort();
        // Runs the main-thread work queued by adding the provider before any test casts.
        idle();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once.
        media.stop(0);
    }

    @Test
    public void castsMp4VodFromStartAndResumed() throws Exception {
        String url = base + "/movie/u/p/42.mp4";
        // A start position of 0 sends the URL unchanged, which the next assertion checks.
        castAndPickTv(url, 0L);
        assertEquals(url, tv.nowPlaying());

        // Cast again: the active TV is reused without a pick.
        ReflectionHelpers.setStaticField(DalGoogleCast.class, "lastCastRequestUrl", null);
        ShadowToast.reset();
        // A start of 95500 ms reaches the TV as "#t=95", that is whole seconds, with 95.5 s cut
        // down to 95.
        DalGoogleCast.castCurrent(activity, url, "Filme & Serie", 95500L);
        idle();
        // Advances the main looper's clock by one second before waiting for the toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        await(() -> ("Enviado para " + TV).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(url + "#t=95", tv.nowPlaying());
    }

    @Test
    public void castsLiveTsThroughPhonePlaylist() throws Exception {
        castAndPickTv(base + "/live/u/p/7.ts", 0L);
        String playing = tv.nowPlaying();
        assertTrue(playing, playing.startsWith("http://127.0.0.1:") && playing.endsWith(".m3u8"));
        assertTrue(mediaHits.contains("/live/u/p/7.ts"));
    }

    @Test
    public void zapToDeadChannelTriesEveryFormat() throws Exception {
        castAndPickTv(base + "/live/u/p/7.ts", 0L);
        // About 1 s later, a channel that answers 404: the TV is reused without a pick.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        ShadowToast.reset();
        // serveMedia always answers 404 for this path, so no format can play.
        DalGoogleCast.castCurrent(activity, base + "/live/u/p/404.ts", "Canal");
        String exhausted = "A TV nao reproduziu os formatos disponiveis pelo Google Cast.";
        // Up to 300 rounds of 20 ms real sleep plus 500 ms of looper time, stopping as soon as the
        // give-up toast appears.
        for (int i = 0; i < 300 && !ShadowToast.showedToast(exhausted); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        // The toasts were reset before this cast, so a success toast here would mean some format
        // had been accepted.
        assertFalse(ShadowToast.showedToast("Enviado para " + TV));
        assertTrue(ShadowToast.showedToast(exhausted));
    }

    @Test
    public void movesOnWhenTvCannotPlayLink() throws Exception {
        // Raw MPEG-TS is refused by the TV, as video/mp2t and as sniffed octet-stream
        castAndPickTv(base + "/movie/u/p/9.ts", 0L);
        // The retry toast shows that the refusal moved on to the next format, and the link that
        // finally plays is an .m3u8.
        assertTrue(ShadowToast.showedToast("Tentando outro formato na TV..."));
        assertTrue(tv.nowPlaying().endsWith(".m3u8"));
    }

    @Test
    public void refusedFormatsLateCancelDoesNotSkipTheNext() throws Exception {
        // An MP4 behind a .ts link: refused as video/mp2t, played when sent as octet-stream
        String url = base + "/movie/u/p/10.ts";
        castAndPickTv(url, 0L);
        // The link itself ends up playing, so the earlier refusal did not cause the next format to
        // be skipped.
        assertEquals(url, tv.nowPlaying());
    }

    @Test
    public void rejectsEmptyOrNonHttpLink() {
        // A null link, a blank link and a non-http scheme each give one toast, 3 in total, and no
        // picker is opened.
        DalGoogleCast.castCurrent(activity, null, "Canal");
        DalGoogleCast.castCurrent(activity, " ", "Canal");
        DalGoogleCast.castCurrent(activity, "rtmp://127.0.0.1/live/1", "Canal");
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Link do canal ou VOD indisponivel.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dlnaButtonSendsLinkToDlnaTv() throws Exception {
        // try-with-resources closes the DLNA TV when the test ends.
        try (DlnaTv dlnaTv = new DlnaTv("Sala DLNA")) {
            String url = base + "/movie/u/p/42.mp4";
            DalGoogleCast.castCurrent(activity, url, "Filme & Serie");
            idle();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // The picker's neutral button closes it and opens a second dialog listing DLNA TVs.
            picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertFalse(picker.isShowing());
            ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            // Waits until discovery lists "Sala DLNA" as the first item.
            await(() -> "Sala DLNA".equals(list.getAdapter().getItem(0)));
            list.getOnItemClickListener().onItemClick(list, null, 0, 0);
            // Done when the DLNA TV has fetched the link and the toast names it.
            await(() -> dlnaTv.fetched().contains(url)
                    && "Enviado para Sala DLNA".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** Casts as the app does, checks the picker lists the TV, picks it and waits for the toast. */
    private void castAndPickTv(String url, long startPositionMs) throws Exception {
        DalGoogleCast.castCurrent(activity, url, "Filme & Serie", startPositionMs);
        idle();
        // The picker's view is a ListView of route names.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(TV, list.getAdapter().getItem(0));
        // Calls the item listener directly, as a tap on the first row would.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        await(() -> ("Enviado para " + TV).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Static state outlives a test (and a cast), and Robolectric's clock restarts for each test:
     * start as a fresh app would.
     */
    private static void resetCastState() {
        // releaseActiveClient is private, so it is called through reflection.
        ReflectionHelpers.callStaticMethod(DalGoogleCast.class, "releaseActiveClient");
        ReflectionHelpers.setStaticField(DalGoogleCast.class, "currentSession", null);
        ReflectionHelpers.setStaticField(DalGoogleCast.class, "lastCastRequestUrl", null);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for at most about 10 s of background work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms sleep give background threads about 10 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The failure message carries the last toast, which usually tells which step stopped.
        assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(),
                done.getAsBoolean());
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mediaHits.add(path);
        // 188 × 64 = 12032 bytes, which is 64 MPEG-TS packets of 188 bytes each.
        byte[] body = new byte[188 * 64];
        // 10.ts gets the MP4 header despite its extension, which is what the refusedFormats test
        // relies on.
        if (path.endsWith(".mp4") || path.endsWith("/10.ts")) {
            // ISO-8859-1 turns each char into exactly one byte, and the rest of the body stays
            // zero.
            byte[] ftyp = "\0\0\0\030ftypisom".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(ftyp, 0, body, 0, ftyp.length);
        } else if (path.endsWith(".ts") && !path.endsWith("/404.ts")) {
            for (int i = 0; i < body.length; i += 188) {
                // Each 188-byte packet starts with the MPEG-TS sync byte 0x47.
                body[i] = 0x47;
            }
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
