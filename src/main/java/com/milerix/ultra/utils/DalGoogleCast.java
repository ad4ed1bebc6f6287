/*
 * Sends a playable URL to a TV through MediaRouter remote playback, trying an ordered list of URL
 * and MIME type candidates until the receiver plays one. When the route picker cannot be opened,
 * or the user picks its neutral button, it falls back to a DLNA sender found by reflection.
 * castCurrent debounces repeated requests, then builds a RouteSession on the UI thread and shows
 * its route picker. The session scans for routes, plays the chosen one and walks the candidates
 * through sendCurrentCandidate, tryNextCandidate and handleItemStatus. Static fields hold the one
 * live session and the last RemotePlaybackClient, so a new request closes the previous picker and
 * a new play stops and releases the previous client.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;
import androidx.mediarouter.media.RemotePlaybackClient;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static entry points and shared state, and the private constructor keeps it from being
 * instantiated.
 */
public final class DalGoogleCast {

    private static final String TAG = "DalGoogleCast";
    /**
     * Only routes matching this category are listed in the picker. The remote playback categories
     * below are registered for discovery only.
     */
    private static final String CAST_DEFAULT_RECEIVER_CATEGORY =
            "com.google.android.gms.cast.CATEGORY_CAST/CC1AD845";
    private static final String CAST_REMOTE_PLAYBACK_CATEGORY =
            "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK/CC1AD845";
    private static final long CANDIDATE_TIMEOUT_MS = 60000L;
    /**
     * Asks MediaRouter for active scanning as well as passive discovery. The same flags are passed
     * to all three addCallback registrations in show().
     */
    private static final int SCAN_FLAGS =
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                    | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
    /**
     * Survives close() of its session so the TV keeps playing. It is stopped and released at the
     * start of the next play(). While it is non-null, refreshRoutes may start a single visible
     * route automatically.
     */
    private static RemotePlaybackClient activeClient;
    private static RouteSession currentSession;
    /**
     * The time and raw URL of the last accepted request form the duplicate-request window checked
     * in castCurrent.
     */
    private static long lastCastRequestAtMs;
    private static String lastCastRequestUrl;

    private DalGoogleCast() {
    }

    public static void castCurrent(final Activity activity, final String originalUrl,
                                   final String title) {
        // Casts from the beginning, with no resume position.
        castCurrent(activity, originalUrl, title, 0L);
    }

    public static void castCurrent(final Activity activity, final String originalUrl,
                                   final String title, final long startPositionMs) {
        if (activity == null) {
            return;
        }
        // elapsedRealtime is monotonic, so wall-clock changes cannot shrink or stretch the
        // debounce window. For example, the same URL 1200 ms after the last request is ignored. At
        // 2600 ms, or with a different URL, the request goes through.
        final long now = SystemClock.elapsedRealtime();
        if (now - lastCastRequestAtMs < 2500L
                && lastCastRequestUrl != null
                && lastCastRequestUrl.equals(originalUrl)) {
            Log.d(TAG, "Ignoring duplicate Google Cast request");
            return;
        }
        // The window is recorded before the URL is validated, so a rejected blank URL still starts
        // it. The comparison uses the raw, untrimmed string.
        lastCastRequestAtMs = now;
        lastCastRequestUrl = originalUrl;
        Log.d(TAG, "castCurrent startPositionMs=" + startPositionMs);
        // Everything after the debounce runs on the UI thread because the dialog and the session's
        // Handlers are created there and need its looper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String originalChecked = clean(originalUrl);
                String castTitle = cleanTitle(title);
                // The startsWith check accepts both http and https. Anything else, including a
                // blank value, stops here with a toast.
                if (TextUtils.isEmpty(originalChecked)
                        || !originalChecked.startsWith("http")) {
                    Log.w(TAG, "castCurrent called without a playable URL");
                    toast(activity, "Link do canal ou VOD indisponivel.");
                    return;
                }
                // For a live .ts channel this rewrites the URL to its .m3u8 form. Every other URL
                // is only trimmed.
                String castUrl = castPlayableUrl(originalChecked);
                try {
                    // Closing the old session stops its scanning and dismisses its picker, but
                    // leaves activeClient alone, so a TV that is already playing keeps playing
                    // until a new route is played.
                    if (currentSession != null) {
                        currentSession.close();
                    }
                    currentSession = new RouteSession(activity, originalChecked,
                            castUrl, castTitle, startPositionMs);
                    currentSession.show();
                } catch (Throwable t) {
                    Log.e(TAG, "Unable to open Google Cast", t);
                    toast(activity, "Google Cast indisponivel: " + shortMessage(t));
                    openDlnaFallback(activity, originalChecked, castTitle);
                }
            }
        });
    }

    /**
     * Looks up a static castCurrent(Activity, String, String) on DalDlnaCast by name and invokes
     * it. A missing class, a missing method, or an exception thrown inside it (wrapped by invoke
     * as its cause) all end in a toast built from shortMessage.
     */
    private static void openDlnaFallback(Activity activity, String originalUrl, String title) {
        try {
            Class<?> dlnaClass = Class.forName("com.milerix.ultra.utils.DalDlnaCast");
            Method cast = dlnaClass.getMethod(
                    "castCurrent", Activity.class, String.class, String.class);
            cast.invoke(null, activity, originalUrl, title);
        } catch (Throwable t) {
            toast(activity, "DLNA indisponivel: " + shortMessage(t));
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A blank or null title becomes the fixed default, so metadata always carries a non-empty
     * title.
     */
    private static String cleanTitle(String value) {
        String cleaned = clean(value);
        return cleaned.length() == 0 ? "DALTV IBO" : cleaned;
    }

    /**
     * Builds the ordered list the session tries one by one. For a VOD mp4 with a resume position
     * of 90500 ms, the order is "url#t=90" then the plain url, both video/mp4, followed by the
     * local-server candidates. Later duplicates are dropped by addCandidate, except the proxy
     * entry, which is inserted at the front. For a live .ts URL, the first block is skipped, so
     * local-server candidates come first, then the .m3u8 rewrite in three MIME types, then the
     * original .ts as video/mp2t and as octet-stream.
     */
    private static ArrayList<CastCandidate> castCandidates(
            Activity activity, String originalUrl, String castUrl, long startPositionMs) {
        ArrayList<CastCandidate> output = new ArrayList<CastCandidate>();
        String original = clean(originalUrl);
        String castChecked = clean(castUrl);
        String originalLower = original.toLowerCase();
        // This test uses contains over the whole lowercased URL, query included, so it is broader
        // than the path-suffix test in castPlayableUrl.
        boolean liveTs = originalLower.contains("/live/") && originalLower.contains(".ts");
        if (!liveTs) {
            if (!TextUtils.isEmpty(castChecked)) {
                if (isMp4(castChecked) && startPositionMs > 0L) {
                    // The media fragment carries whole seconds, using integer division: 90500 ms
                    // gives "#t=90". It is only added for mp4 or m4v URLs with a positive
                    // position.
                    addCandidate(output, castChecked + "#t=" + (startPositionMs / 1000L),
                            mimeFor(castChecked), "principal retomado");
                }
                addCandidate(output, castChecked, mimeFor(castChecked), "principal");
                if (isHls(castChecked)) {
                    addCandidate(output, castChecked,
                            "application/vnd.apple.mpegurl", "hls apple");
                    addCandidate(output, castChecked,
                            "application/octet-stream", "hls generico");
                }
            }
            if (!TextUtils.isEmpty(original)
                    && !TextUtils.equals(original, castChecked)) {
                addCandidate(output, original, mimeFor(original), "original");
            }
            if (isTs(original)) {
                addCandidate(output, original, "video/mp2t", "ts original");
                addCandidate(output, original, "application/octet-stream", "ts generico");
            }
        }
        // The local server is started with the original URL, a fixed title and the resume position
        // while the picker is being built, before any route is chosen. An empty result adds no
        // local candidates.
        String local = DalLocalCastServer.start(activity, original, "DALTV IBO", startPositionMs);
        if (!TextUtils.isEmpty(local)) {
            if (isDash(local)) {
                if (isMp4(original)) {
                    int pathStart = local.lastIndexOf('/');
                    if (pathStart > 0) {
                        String alternative = local.substring(0, pathStart) + "/proxy?u="
                                + DalLocalCastServer.urlEncode(original);
                        // Inserted at index 0 without the duplicate check, so this proxy is tried
                        // before every other candidate, including the resumed one. Its "celular"
                        // label makes it count as local.
                        output.add(0, new CastCandidate(alternative, "video/mp4", "celular mp4 proxy"));
                    }
                }
                addCandidate(output, local, "application/octet-stream", "celular mp4 dash generico");
                addCandidate(output, local, "application/dash+xml", "celular mp4 dash");
            } else if (isMp4(local)) {
                addCandidate(output, local, "video/mp4", "celular mp4 real");
                addCandidate(output, local, "application/octet-stream", "celular mp4 generico");
            } else {
                addCandidate(output, local, "application/x-mpegURL", "celular hls");
                addCandidate(output, local, "application/vnd.apple.mpegurl", "celular hls apple");
            }
        }
        // For non-live URLs these repeat the first block and are all dropped as duplicates. For
        // live .ts URLs they place the remote candidates after the local ones.
        if (!TextUtils.isEmpty(castChecked)) {
            addCandidate(output, castChecked, mimeFor(castChecked), "principal");
            if (isHls(castChecked)) {
                addCandidate(output, castChecked, "application/vnd.apple.mpegurl", "hls apple");
                addCandidate(output, castChecked, "application/octet-stream", "hls generico");
            }
        }
        if (!TextUtils.isEmpty(original) && !TextUtils.equals(original, castChecked)) {
            addCandidate(output, original, mimeFor(original), "original");
        }
        if (isTs(original)) {
            addCandidate(output, original, "video/mp2t", "ts original");
            addCandidate(output, original, "application/octet-stream", "ts generico");
        }
        // Guarantees at least one candidate whenever a non-empty original URL was given.
        if (output.isEmpty() && !TextUtils.isEmpty(original)) {
            addCandidate(output, original, mimeFor(original), "original");
        }
        return output;
    }

    /**
     * Duplicates are keyed on URL plus MIME type, and the first label wins. Entries with an empty
     * URL or MIME type are skipped. The linear scan is fine because the list stays small.
     */
    private static void addCandidate(ArrayList<CastCandidate> output,
                                     String url, String mime, String label) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mime)) {
            return;
        }
        for (int i = 0; i < output.size(); i++) {
            CastCandidate candidate = output.get(i);
            if (TextUtils.equals(candidate.url, url)
                    && TextUtils.equals(candidate.mime, mime)) {
                return;
            }
        }
        output.add(new CastCandidate(url, mime, label));
    }

    private static String castPlayableUrl(String url) {
        String castUrl = clean(url);
        int query = castUrl.indexOf('?');
        String path = query >= 0 ? castUrl.substring(0, query) : castUrl;
        String rawQuery = query >= 0 ? castUrl.substring(query) : "";
        String pathLower = path.toLowerCase();
        if (pathLower.contains("/live/") && pathLower.endsWith(".ts")) {
            String hls = path.substring(0, path.length() - 3) + ".m3u8" + rawQuery;
            Log.d(TAG, "Using HLS URL for Google Cast live channel");
            return hls;
        }
        return castUrl;
    }

    /**
     * This and the three checks below are plain substring tests on the lowercased URL, so the
     * marker can match anywhere, including the host or the query string.
     */
    private static boolean isHls(String url) {
        return clean(url).toLowerCase().contains(".m3u8");
    }

    private static boolean isTs(String url) {
        return clean(url).toLowerCase().contains(".ts");
    }

    private static boolean isMp4(String url) {
        String lower = clean(url).toLowerCase();
        return lower.contains(".mp4") || lower.contains(".m4v");
    }

    private static boolean isDash(String url) {
        return clean(url).toLowerCase().contains(".mpd");
    }

    /**
     * The first match wins in the order m3u8, mpd, webm, ts, mkv. For example, "a.m3u8?f=.ts" maps
     * to the HLS type. Anything unmatched, .m4v included, maps to video/mp4.
     */
    private static String mimeFor(String url) {
        String lower = clean(url).toLowerCase();
        if (lower.contains(".m3u8")) {
            return "application/x-mpegURL";
        }
        if (lower.contains(".mpd")) {
            return "application/dash+xml";
        }
        if (lower.contains(".webm")) {
            return "video/webm";
        }
        if (lower.contains(".ts")) {
            return "video/mp2t";
        }
        if (lower.contains(".mkv")) {
            return "video/x-matroska";
        }
        return "video/mp4";
    }

    /**
     * Stop and release are guarded separately, so a failing stop still lets release run. The field
     * is cleared in every case. The stop result arrives asynchronously and is only logged by
     * StopCallback.
     */
    private static void releaseActiveClient() {
        if (activeClient != null) {
            try {
                activeClient.stop(null, new StopCallback());
            } catch (Throwable ignored) {
            }
            try {
                activeClient.release();
            } catch (Throwable ignored) {
            }
        }
        activeClient = null;
    }

    /**
     * Posts to the UI thread, so it can be called from route callbacks, Handler timers and
     * reflection paths alike. A null activity shows nothing.
     */
    private static void toast(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Prefers the cause's message, because reflective invoke and other wrappers keep the real
     * error there. If both are empty, the exception's simple class name is used.
     */
    private static String shortMessage(Throwable t) {
        if (t == null) {
            return "erro desconhecido";
        }
        Throwable cause = t.getCause();
        String message = cause != null ? cause.getMessage() : t.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = t.getClass().getSimpleName();
        }
        return shortMessage(message);
    }

    /**
     * Flattens line breaks and caps the text at 90 characters, so a 120-character error shows only
     * its first 90 in the toast.
     */
    private static String shortMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "erro desconhecido";
        }
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        return message.length() > 90 ? message.substring(0, 90) : message;
    }

    /**
     * Used only when releasing the previous client. Both outcomes are logged and nothing else
     * depends on them.
     */
    private static final class StopCallback extends RemotePlaybackClient.SessionActionCallback {

        @Override
        public void onResult(Bundle data, String sessionId, MediaSessionStatus status) {
            Log.d(TAG, "Previous active Cast session stopped; session=" + sessionId);
        }

        @Override
        public void onError(String error, int code, Bundle data) {
            Log.d(TAG, "Previous active Cast session stop failed; code=" + code
                    + " error=" + shortMessage(error));
        }
    }

    /**
     * One picker plus one cast attempt. show() starts scanning, play() binds a route, and
     * sendCurrentCandidate, tryNextCandidate and handleItemStatus advance through the candidates
     * until finishCast succeeds or the list runs out. closed is one-way, so a closed session
     * ignores every later callback and timer on handler.
     */
    static final class RouteSession {

        private final Activity activity;
        private final String originalUrl;
        private final String castUrl;
        private final String title;
        private final MediaRouter router;
        private final MediaRouteSelector selector;
        private final MediaRouteSelector castPlaybackSelector;
        private final MediaRouteSelector androidPlaybackSelector;
        private final ArrayAdapter<String> adapter;
        private final ArrayList<MediaRouter.RouteInfo> routes =
                new ArrayList<MediaRouter.RouteInfo>();
        private final ArrayList<String> names = new ArrayList<String>();
        private final MediaRouter.Callback callback;
        /**
         * Created on the constructing thread, which is the UI thread via castCurrent. It carries
         * the refresh, timeout, local-media polling and route-reuse timers, and is cleared by
         * close() and finishCast().
         */
        private final Handler handler = new Handler();
        /** Resume seeks only: close() and finishCast() leave them, so they still reach the TV. */
        private final Handler seekHandler = new Handler();
        private AlertDialog dialog;
        /**
         * True from play() until success, exhaustion, or a failure to start. It blocks a second
         * play() and gates every candidate callback.
         */
        private boolean playing;
        private boolean closed;
        /**
         * Caps the periodic refresh at 10 runs of 1.5 s, about 15 s. After that only route
         * callbacks update the list.
         */
        private int refreshCount;
        /**
         * Position of the candidate being tried. It advances only in tryNextCandidate and is reset
         * to 0 by play().
         */
        private int candidateIndex;
        private int candidateToken;
        /**
         * Wall-clock start of the current attempt. handleItemStatus uses it for the 15 s grace
         * period given to local candidates.
         */
        private long candidateStartedAt;
        /**
         * The client, route and metadata are captured in play() so retries for later candidates
         * reuse them without another route selection.
         */
        private RemotePlaybackClient sessionClient;
        private MediaRouter.RouteInfo sessionRoute;
        private Bundle sessionMetadata;
        private final ArrayList<CastCandidate> candidates;
        /**
         * Set from the play onResult callback and cleared before each new attempt, so status for
         * any other item can be recognised and dropped.
         */
        private String activeItemId;
        /** The item stopped when the last candidate failed; its late status is stale. */
        private String stoppedItemId;
        private final long startPositionMs;

        RouteSession(Activity activity, String originalUrl, String castUrl,
                     String title, long startPositionMs) {
            this.activity = activity;
            this.originalUrl = originalUrl;
            this.castUrl = castUrl;
            this.title = title;
            // A negative resume position is treated as 0, which disables the fragment candidate
            // and every resume seek.
            this.startPositionMs = Math.max(0L, startPositionMs);
            this.candidates = castCandidates(activity, originalUrl, castUrl, this.startPositionMs);
            // The application context is used so the router does not hold the activity.
            this.router = MediaRouter.getInstance(activity.getApplicationContext());
            this.selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CAST_DEFAULT_RECEIVER_CATEGORY)
                    .build();
            this.castPlaybackSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CAST_REMOTE_PLAYBACK_CATEGORY)
                    .build();
            this.androidPlaybackSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                    .build();
            // The adapter wraps names directly, so refreshRoutes mutates that list in place and
            // then notifies the adapter.
            this.adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_list_item_1, names);
            // One callback serves all three selector registrations. Any route change simply
            // rebuilds the whole list.
            this.callback = new MediaRouter.Callback() {
                @Override
                public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                    refreshRoutes();
                }

                @Override
                public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                    refreshRoutes();
                }

                @Override
                public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                    refreshRoutes();
                }
            };
        }

        /**
         * The dialog is shown before scanning starts. The list is filled once immediately and then
         * every 1.5 s, up to 10 times.
         */
        void show() {
            Log.d(TAG, "Opening Google Cast route picker");
            ListView list = new ListView(activity);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                         int position, long id) {
                    // routes and names share indexes, except that the placeholder row exists only
                    // in names. Tapping it while routes is empty falls outside this range and does
                    // nothing.
                    if (position >= 0 && position < routes.size()) {
                        play(routes.get(position));
                    }
                }
            });
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Google Cast")
                    .setView(list)
                    .setNegativeButton("Cancelar", null)
                    .setNeutralButton("TV antiga (DLNA)", null)
                    .create();
            // Cancel, back, or tapping outside closes the session while nothing is playing. During
            // playback it only drops the dialog reference, so timers and status callbacks keep
            // working.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (closed) {
                        return;
                    }
                    if (playing) {
                        RouteSession.this.dialog = null;
                    } else {
                        close();
                    }
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button dlna = RouteSession.this.dialog
                            .getButton(AlertDialog.BUTTON_NEUTRAL);
                    dlna.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closing first stops scanning and sets closed, so the dismiss
                            // listener returns early and DLNA starts with no cast session left.
                            close();
                            openDlnaFallback(activity, originalUrl, title);
                        }
                    });
                }
            });
            dialog.show();
            // Discovery covers the default receiver, remote playback and generic remote playback
            // categories, while refreshRoutes lists only routes matching the default receiver
            // selector.
            router.addCallback(selector, callback, SCAN_FLAGS);
            router.addCallback(castPlaybackSelector, callback, SCAN_FLAGS);
            router.addCallback(androidPlaybackSelector, callback, SCAN_FLAGS);
            refreshRoutes();
            scheduleRefresh();
        }

        /**
         * Idempotent. It leaves activeClient and seekHandler untouched, so a started cast and its
         * pending resume seeks outlive the session.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            // Drops every pending refresh, timeout, polling and reuse task in one call. Each of
            // them also checks closed when it runs.
            handler.removeCallbacksAndMessages(null);
            try {
                router.removeCallback(callback);
            } catch (Throwable ignored) {
            }
            // The dismiss below triggers the dismiss listener, which sees closed already set and
            // returns.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
            // Cleared only when this is still the registered session, so closing an older session
            // cannot unregister a newer one.
            if (currentSession == this) {
                currentSession = null;
            }
        }

        private void scheduleRefresh() {
            if (closed || refreshCount >= 10) {
                return;
            }
            refreshCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshRoutes();
                    scheduleRefresh();
                }
            }, 1500L);
        }

        /**
         * Each run rebuilds from the router's current routes and keeps only enabled, non-default
         * routes that match the default receiver selector.
         */
        private void refreshRoutes() {
            if (closed) {
                return;
            }
            routes.clear();
            names.clear();
            List<MediaRouter.RouteInfo> discovered = router.getRoutes();
            for (int i = 0; i < discovered.size(); i++) {
                MediaRouter.RouteInfo route = discovered.get(i);
                if (route != null
                        && route.isEnabled()
                        && !route.isDefault()
                        && route.matchesSelector(selector)) {
                    routes.add(route);
                    names.add(route.getName());
                }
            }
            if (names.isEmpty()) {
                names.add("Procurando Chromecast ou Android TV...");
            }
            Log.d(TAG, "Google Cast routes found: " + routes.size());
            adapter.notifyDataSetChanged();
            // When an earlier client is still held and exactly one route is visible, that route is
            // played after 1 s without a tap. Repeated refreshes may post this more than once, but
            // the playing guard in play() lets only the first run.
            if (activeClient != null && !playing && routes.size() == 1) {
                Log.d(TAG, "Reusing active Google Cast route");
                final MediaRouter.RouteInfo route = routes.get(0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed && !playing) {
                            Log.d(TAG, "Starting reused Google Cast route after session cleanup");
                            play(route);
                        }
                    }
                }, 1000L);
                if (dialog != null && dialog.isShowing()) {
                    // Without its listener this dismiss leaves the session open, so the play
                    // posted above still runs.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }
            }
        }

        /**
         * Ignored while a play is already running. A failure before the first candidate resets
         * playing, so the user can pick another route from the still-open picker.
         */
        private void play(final MediaRouter.RouteInfo route) {
            if (playing || route == null) {
                return;
            }
            playing = true;
            try {
                Log.d(TAG, "Starting Google Cast remote playback for " + route.getName());
                // Releasing first means the earlier TV session is stopped before the new route is
                // selected.
                releaseActiveClient();
                route.select();
                router.selectRoute(route);
                final RemotePlaybackClient client = new RemotePlaybackClient(activity, route);
                // The new client becomes activeClient before the support check, so an unsupported
                // route's client is the one the next play() releases.
                activeClient = client;
                if (!client.isRemotePlaybackSupported()) {
                    playing = false;
                    Log.w(TAG, "Route does not support remote playback: " + route);
                    toast(activity, "Esta TV nao aceitou reproducao remota pelo Google Cast.");
                    return;
                }
                // Local playback stops as soon as the route is known to accept remote playback,
                // and again before every candidate.
                stopLocalPlaybackForCast();

                client.setStatusCallback(new RemotePlaybackClient.StatusCallback() {
                    @Override
                    public void onItemStatusChanged(Bundle data, String sessionId,
                                                   MediaSessionStatus sessionStatus,
                                                   String itemId, MediaItemStatus itemStatus) {
                        Log.d(TAG, "Cast item status changed; session=" + sessionId
                                + " item=" + itemId + " status=" + itemStatus);
                        // Receiver status updates feed the same handler as the play result, so
                        // either can end the attempt.
                        handleItemStatus(route, itemId, itemStatus);
                    }

                    @Override
                    public void onSessionStatusChanged(Bundle data, String sessionId,
                                                       MediaSessionStatus sessionStatus) {
                        Log.d(TAG, "Cast session status changed; session=" + sessionId
                                + " status=" + sessionStatus);
                    }

                    @Override
                    public void onSessionChanged(String sessionId) {
                        Log.d(TAG, "Cast session changed; session=" + sessionId);
                    }
                });

                Bundle metadata = new Bundle();
                metadata.putString(MediaMetadata.METADATA_KEY_TITLE, title);
                metadata.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
                toast(activity, "Conectando em " + route.getName() + "...");
                sessionClient = client;
                sessionRoute = route;
                sessionMetadata = metadata;
                // Every play starts from the first candidate with no known item id.
                candidateIndex = 0;
                activeItemId = null;
                sendCurrentCandidate();
            } catch (Throwable t) {
                playing = false;
                Log.e(TAG, "Unable to start Google Cast playback", t);
                toast(activity, "Falha no Google Cast: " + shortMessage(t));
            }
        }

        /**
         * The guards make a late retry harmless after close(), success or exhaustion. An index
         * past the end reports failure once and clears playing.
         */
        private void sendCurrentCandidate() {
            if (closed || !playing || sessionClient == null || sessionRoute == null) {
                return;
            }
            if (candidateIndex >= candidates.size()) {
                playing = false;
                Log.e(TAG, "Google Cast exhausted all playable candidates");
                toast(activity, "A TV nao reproduziu os formatos disponiveis pelo Google Cast.");
                return;
            }
            stopLocalPlaybackForCast();
            final RemotePlaybackClient client = sessionClient;
            final MediaRouter.RouteInfo route = sessionRoute;
            final Bundle metadata = sessionMetadata;
            final CastCandidate candidate = candidates.get(candidateIndex);
            // Token invalidates timers scheduled for earlier candidates
            final int token = ++candidateToken;
            candidateStartedAt = System.currentTimeMillis();
            activeItemId = null;
            Log.d(TAG, "Trying Google Cast candidate " + (candidateIndex + 1) + "/"
                    + candidates.size() + ": " + candidate.label
                    + " mime=" + candidate.mime + " url=" + candidate.url);
            try {
                // The timeout is 30 s for local candidates and 25 s otherwise. When it fires, a
                // local candidate whose server saw a request in the last 20 s counts as a success.
                // Anything else moves to the next candidate.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (closed || !playing || token != candidateToken) {
                            return;
                        }
                        if (candidate.isLocal()
                                && DalLocalCastServer.hasRecentMediaRequest(20000L)) {
                            Log.d(TAG, "Google Cast receiver is consuming local media before timeout: "
                                    + candidate.label);
                            finishCast(route);
                            return;
                        }
                        tryNextCandidate("tempo esgotado no formato " + candidate.label);
                    }
                }, candidate.isLocal() ? 30000L : 25000L);
                // Starts polling the local server for a local candidate, and does nothing for
                // remote ones.
                scheduleLocalMediaSuccessCheck(route, candidate, token, 0);
                Uri uri = Uri.parse(candidate.url);
                // Local DASH candidates are sent from position 0. All others carry
                // startPositionMs, and the #t= fragment candidate also carries it in its URL.
                client.play(uri, candidate.mime, metadata,
                        candidate.isLocal() && candidate.url.contains(".mpd")
                                ? 0L : startPositionMs,
                        null, new RemotePlaybackClient.ItemActionCallback() {
                    @Override
                    public void onResult(Bundle data, String sessionId,
                                         MediaSessionStatus sessionStatus,
                                         String itemId, MediaItemStatus itemStatus) {
                        // Stores the item id before handling status, so later updates for other
                        // items are filtered. The seek is then tried at once and again at 1.5 s
                        // and 4 s.
                        activeItemId = itemId;
                        Log.d(TAG, "Google Cast play accepted; session=" + sessionId
                                + " item=" + itemId + " status=" + itemStatus);
                        seekToStartPosition(itemId);
                        scheduleResumeSeek(itemId, 1500L);
                        scheduleResumeSeek(itemId, 4000L);
                        handleItemStatus(route, itemId, itemStatus);
                    }

                    @Override
                    public void onError(String error, int code, Bundle data) {
                        Log.e(TAG, "Google Cast play failed; code=" + code
                                + " error=" + error + " data=" + data);
                        // A rejected play moves straight to the next candidate. The error code and
                        // a shortened message go into the log reason.
                        tryNextCandidate("erro " + code + ": " + shortMessage(error));
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "Unable to start Google Cast playback", t);
                tryNextCandidate(shortMessage(t));
            }
        }

        /**
         * Polls every 1.5 s, up to 18 times, which is about 27 s and inside the 30 s local
         * timeout. It succeeds once the local server reports a request within the last 5 s.
         */
        private void scheduleLocalMediaSuccessCheck(
                final MediaRouter.RouteInfo route, final CastCandidate candidate,
                final int token, final int checks) {
            if (!candidate.isLocal() || checks >= 18) {
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closed || !playing || token != candidateToken) {
                        return;
                    }
                    if (DalLocalCastServer.hasRecentMediaRequest(5000L)) {
                        Log.d(TAG, "Google Cast receiver is consuming local media: "
                                + candidate.label);
                        finishCast(route);
                    } else {
                        scheduleLocalMediaSuccessCheck(route, candidate, token, checks + 1);
                    }
                }
            }, 1500L);
        }

        /**
         * Every failure path converges here: the timeout, the play error, a synchronous exception
         * and a receiver error status. The closed and playing guard stops a second failure report
         * for the same attempt from skipping a candidate after the session has ended.
         */
        private void tryNextCandidate(String reason) {
            if (closed || !playing) {
                return;
            }
            Log.w(TAG, "Google Cast candidate failed: " + shortMessage(reason));
            // The remote stop is sent before the next candidate's play on the same client. Its
            // outcome is only logged.
            stopCurrentRemoteItem();
            candidateIndex++;
            // Remembering the failed item lets handleItemStatus drop its late status instead of
            // counting it against the next candidate.
            stoppedItemId = activeItemId;
            activeItemId = null;
            if (candidateIndex < candidates.size()) {
                toast(activity, "Tentando outro formato na TV...");
                sendCurrentCandidate();
            } else {
                playing = false;
                toast(activity, "A TV nao reproduziu os formatos disponiveis pelo Google Cast.");
            }
        }

        /**
         * Success path. playing is cleared and pending timers but the resume seeks are dropped, so
         * no later callback retries. activeClient is left running so the TV keeps playing after
         * close().
         */
        private void finishCast(MediaRouter.RouteInfo route) {
            if (closed) {
                return;
            }
            // Cleared before close(), so any status or timer arriving afterwards stops at its
            // playing guard.
            playing = false;
            handler.removeCallbacksAndMessages(null);
            stopLocalPlaybackForCast();
            toast(activity, "Enviado para " + route.getName());
            close();
        }

        /**
         * Stops the whole remote session, not a single item. Any exception is logged and
         * swallowed, so the candidate loop continues.
         */
        private void stopCurrentRemoteItem() {
            try {
                if (sessionClient != null) {
                    sessionClient.stop(null, new RemotePlaybackClient.SessionActionCallback() {
                        @Override
                        public void onResult(Bundle data, String sessionId,
                                             MediaSessionStatus sessionStatus) {
                            Log.d(TAG, "Previous Cast candidate stopped; session=" + sessionId);
                        }

                        @Override
                        public void onError(String error, int code, Bundle data) {
                            Log.d(TAG, "Previous Cast candidate stop failed; code=" + code
                                    + " error=" + shortMessage(error));
                        }
                    });
                }
            } catch (Throwable e) {
                Log.d(TAG, "Unable to stop previous Cast candidate", e);
            }
        }

        /**
         * A status is treated as stale when it is for the item stopped after the last failed
         * candidate, or when both ids are known and they differ. Other status arriving before
         * onResult() sets activeItemId is still handled.
         */
        private void handleItemStatus(MediaRouter.RouteInfo route,
                                      String itemId,
                                      MediaItemStatus itemStatus) {
            if (!playing || closed) {
                return;
            }
            // For example, if candidate 1's item "a" failed and candidate 2 was accepted as "b", a
            // late status for "a" matches stoppedItemId, and a status for "c" differs from "b", so
            // both are dropped. A status with an empty item id is never dropped here.
            if (!TextUtils.isEmpty(itemId) && (itemId.equals(stoppedItemId)
                    || !TextUtils.isEmpty(activeItemId) && !activeItemId.equals(itemId))) {
                Log.d(TAG, "Ignoring stale Cast item status for " + itemId);
                return;
            }
            if (itemStatus == null) {
                return;
            }
            int state = itemStatus.getPlaybackState();
            // For local candidates, an error state still counts as success if the server was read
            // in the last 8 s, and is ignored during the first 15 s after sending. Otherwise the
            // next candidate is tried.
            if (state == MediaItemStatus.PLAYBACK_STATE_CANCELED
                    || state == MediaItemStatus.PLAYBACK_STATE_ERROR
                    || state == MediaItemStatus.PLAYBACK_STATE_INVALIDATED) {
                CastCandidate candidate = currentCandidate();
                if (candidate != null && candidate.isLocal()) {
                    if (DalLocalCastServer.hasRecentMediaRequest(8000L)) {
                        Log.d(TAG, "Ignoring local Cast status error because the receiver is reading media");
                        finishCast(route);
                        return;
                    }
                    if (System.currentTimeMillis() - candidateStartedAt < 15000L) {
                        Log.w(TAG, "Ignoring early local Cast status error while receiver starts");
                        return;
                    }
                }
                Log.e(TAG, "Google Cast item failed on " + route.getName()
                        + ": " + itemStatus);
                tryNextCandidate("receiver recusou o formato");
            } else if (state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                    || state == MediaItemStatus.PLAYBACK_STATE_PAUSED) {
                finishCast(route);
            } else if (state == MediaItemStatus.PLAYBACK_STATE_BUFFERING
                    || state == MediaItemStatus.PLAYBACK_STATE_PENDING) {
                Log.d(TAG, "Google Cast is loading candidate " + (candidateIndex + 1));
                CastCandidate candidate = currentCandidate();
                if (candidate != null
                        && candidate.isLocal()
                        && DalLocalCastServer.hasRecentMediaRequest(5000L)) {
                    finishCast(route);
                }
            }
        }

        /**
         * Returns null once the index has run past the list, which callers treat as nothing to act
         * on.
         */
        private CastCandidate currentCandidate() {
            return candidateIndex >= 0 && candidateIndex < candidates.size()
                    ? candidates.get(candidateIndex) : null;
        }

        /**
         * Needs a positive resume position, a known item id, a remote candidate and a client. The
         * result callback is empty, so seek failures reported asynchronously are ignored.
         */
        private void seekToStartPosition(String itemId) {
            long position = startPositionMs;
            if (position <= 0L || TextUtils.isEmpty(itemId)) {
                return;
            }
            CastCandidate candidate = currentCandidate();
            if (candidate == null || candidate.isLocal()) {
                return;
            }
            RemotePlaybackClient client = sessionClient;
            if (client == null) {
                return;
            }
            try {
                client.seek(itemId, position, null,
                        new RemotePlaybackClient.ItemActionCallback() {
                });
            } catch (Throwable e) {
                Log.w(TAG, "Unable to apply Google Cast resume seek", e);
            }
        }

        private void preferResumeLocalCandidate() {
            if (startPositionMs <= 0L) {
                return;
            }
            CastCandidate current = currentCandidate();
            if (current == null || current.isLocal()) {
                return;
            }
            int fallbackIndex = candidateIndex;
            for (int index = fallbackIndex; index < candidates.size(); index++) {
                CastCandidate candidate = candidates.get(index);
                if (candidate != null && candidate.isLocal()) {
                    candidates.add(fallbackIndex, candidates.remove(index));
                    candidateIndex = fallbackIndex;
                    return;
                }
            }
        }

        /**
         * currentCandidate is checked again inside seekToStartPosition when the delay ends, so a
         * queued seek is skipped if a local candidate has become current by then.
         */
        private void scheduleResumeSeek(final String itemId, long delayMs) {
            if (startPositionMs <= 0L || TextUtils.isEmpty(itemId)) {
                return;
            }
            CastCandidate candidate = currentCandidate();
            if (candidate == null || candidate.isLocal()) {
                return;
            }
            seekHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Retrying Google Cast resume seek");
                    seekToStartPosition(itemId);
                }
            }, delayMs);
        }

        // Releases the host activity's player, if it has one, while the TV plays
        private void stopLocalPlaybackForCast() {
            // getDeclaredMethod finds only methods declared on the activity's own class, not
            // inherited ones. When none exists, the NoSuchMethodException is swallowed. This runs
            // on every candidate attempt and again on success.
            try {
                if (activity != null) {
                    Method method =
                            activity.getClass().getDeclaredMethod("releaseMediaPlayer");
                    method.setAccessible(true);
                    method.invoke(activity);
                    Log.d(TAG, "Local player released during Google Cast playback");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * An immutable url, MIME type and label triple. The label is shown in logs and also decides
     * local handling through isLocal.
     */
    private static final class CastCandidate {
        final String url;
        final String mime;
        final String label;

        CastCandidate(String url, String mime, String label) {
            this.url = url;
            this.mime = mime;
            this.label = label;
        }

        // Candidates served by the phone's local cast server are labelled "celular"
        boolean isLocal() {
            // So the labels chosen in castCandidates decide which attempts get the longer timeout,
            // local-server polling, position 0 for DASH and no resume seeks.
            return label != null && label.startsWith("celular");
        }
    }
}
