/*
 * Stand-in for a Chromecast TV and Google Play Services' cast route provider (neither can be had
 * here): an androidx MediaRouteProvider publishing one TV route with the Cast default-receiver
 * category and remote playback actions. On play it fetches the media over HTTP as a receiver would
 * and reports PLAYING once media arrives, or ERROR when it can't. Add it with
 * MediaRouter.getInstance(context).addProvider(new CastTvProvider(context, "TV da Sala")).
 */
package standin.cast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class CastTvProvider extends MediaRouteProvider {

    private static final String TAG = "CastTvProvider";
    private static final String ROUTE_ID = "standin-tv";
    private static final String CAST_CATEGORY =
            "com.google.android.gms.cast.CATEGORY_CAST/CC1AD845";

    private int sessionCount;
    private int itemCount;
    private String sessionId;
    /** The TV's one media item; touched on the main thread only. */
    private Item item;

    public CastTvProvider(Context context, String name) {
        super(context);
        IntentFilter cast = new IntentFilter();
        cast.addCategory(CAST_CATEGORY);
        IntentFilter remote = new IntentFilter();
        remote.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        remote.addAction(MediaControlIntent.ACTION_PLAY);
        remote.addAction(MediaControlIntent.ACTION_SEEK);
        remote.addAction(MediaControlIntent.ACTION_GET_STATUS);
        remote.addAction(MediaControlIntent.ACTION_PAUSE);
        remote.addAction(MediaControlIntent.ACTION_RESUME);
        remote.addAction(MediaControlIntent.ACTION_STOP);
        // The volume is fixed at 100, unlike a real Cast route, whose volume the sender can
        // change.
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, name)
                .addControlFilter(cast)
                .addControlFilter(remote)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED)
                .setVolumeMax(100)
                .setVolume(100)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    /** The URL the TV is playing (or has paused), or null. */
    public String nowPlaying() {
        return item != null && (item.state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                || item.state == MediaItemStatus.PLAYBACK_STATE_PAUSED) ? item.url : null;
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new Controller() : null;
    }

    private static final class Item {
        final String id;
        final String url;
        final String mime;
        final PendingIntent receiver;
        /**
         * The states reached here are PENDING, PLAYING, PAUSED, ERROR and CANCELED; nothing ever
         * moves an item to FINISHED, as real playback reaching its end would.
         */
        int state = MediaItemStatus.PLAYBACK_STATE_PENDING;
        /**
         * Changes only on PLAY and SEEK; unlike a real receiver's position, it does not advance
         * while the item is PLAYING.
         */
        long position;

        Item(String id, String url, String mime, PendingIntent receiver, long position) {
            this.id = id;
            this.url = url;
            this.mime = mime == null ? "" : mime.toLowerCase();
            this.receiver = receiver;
            this.position = position;
        }

        Bundle status() {
            return new MediaItemStatus.Builder(state)
                    .setContentPosition(position)
                    .setTimestamp(SystemClock.elapsedRealtime())
                    .build().asBundle();
        }
    }

    private final class Controller extends RouteController {

        @Override
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                return false;
            }
            String action = intent.getAction();
            String requestSession = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
            if (requestSession != null && !requestSession.equals(sessionId)) {
                callback.onError("sessao desconhecida: " + requestSession, null);
                return true;
            }
            String itemId = intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID);
            if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                cancelItem();
                if (sessionId == null) {
                    sessionId = "s" + (++sessionCount);
                }
                final Item played = new Item("i" + (++itemCount), String.valueOf(intent.getData()),
                        intent.getType(),
                        (PendingIntent) intent.getParcelableExtra(
                                MediaControlIntent.EXTRA_ITEM_STATUS_UPDATE_RECEIVER),
                        intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0L));
                item = played;
                Log.d(TAG, "Loading " + played.url + " mime=" + played.mime);
                // Answered later, as over the network: status sent before (a stopped item's
                // cancel) reaches the sender first
                final Bundle result = itemResult(played);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        load(played);
                    }
                }, "CastTvLoad").start();
            } else if (MediaControlIntent.ACTION_SEEK.equals(action)
                    || MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
                if (item == null || !item.id.equals(itemId)) {
                    callback.onError("item desconhecido: " + itemId, null);
                    return true;
                }
                if (MediaControlIntent.ACTION_SEEK.equals(action)) {
                    item.position = intent.getLongExtra(
                            MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, item.position);
                }
                callback.onResult(itemResult(item));
            } else if (MediaControlIntent.ACTION_PAUSE.equals(action)
                    || MediaControlIntent.ACTION_RESUME.equals(action)
                    || MediaControlIntent.ACTION_STOP.equals(action)) {
                if (MediaControlIntent.ACTION_STOP.equals(action)) {
                    cancelItem();
                } else if (item != null && item.state != MediaItemStatus.PLAYBACK_STATE_ERROR) {
                    boolean pause = MediaControlIntent.ACTION_PAUSE.equals(action);
                    changeState(item, pause ? MediaItemStatus.PLAYBACK_STATE_PAUSED
                            : MediaItemStatus.PLAYBACK_STATE_PLAYING);
                }
                Bundle result = new Bundle();
                result.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
                result.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                        new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ACTIVE)
                                .build().asBundle());
                callback.onResult(result);
            } else {
                return false;
            }
            return true;
        }
    }

    private Bundle itemResult(Item target) {
        Bundle result = new Bundle();
        result.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        result.putString(MediaControlIntent.EXTRA_ITEM_ID, target.id);
        result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, target.status());
        return result;
    }

    private void cancelItem() {
        if (item != null) {
            changeState(item, MediaItemStatus.PLAYBACK_STATE_CANCELED);
            item = null;
        }
    }

    /** Sets the state and tells the sender through the item's status PendingIntent. */
    private void changeState(Item target, int state) {
        target.state = state;
        if (target.receiver == null) {
            return;
        }
        Intent update = new Intent();
        update.putExtra(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        update.putExtra(MediaControlIntent.EXTRA_ITEM_ID, target.id);
        update.putExtra(MediaControlIntent.EXTRA_ITEM_STATUS, target.status());
        try {
            target.receiver.send(getContext(), 0, update);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Sender stopped listening", e);
        }
    }

    /** Background thread: fetch as a receiver would, then report on the main thread. */
    private void load(final Item target) {
        String problem;
        try {
            problem = play(target.url, target.mime);
        } catch (IOException e) {
            problem = e.toString();
        }
        final String failure = problem;
        Log.d(TAG, failure == null ? "Playing " + target.url : "Cannot play " + target.url
                + ": " + failure);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (item == target) {
                    // PLAYING here only means the first bytes (up to 64 KB) of the media, or of an
                    // HLS playlist's first segment, came back; nothing is decoded, so a file a
                    // real receiver would fail on partway still reports PLAYING.
                    changeState(target, failure == null ? MediaItemStatus.PLAYBACK_STATE_PLAYING
                            : MediaItemStatus.PLAYBACK_STATE_ERROR);
                }
            }
        });
    }

    /**
     * Returns null once media arrives, else why not. Like the default receiver, raw MPEG-TS and
     * Matroska are refused; HLS (whose segments may be TS), MP4 and WebM play.
     */
    private static String play(String url, String mime) throws IOException {
        if (mime.equals("video/mp2t") || mime.equals("video/x-matroska")) {
            return "formato nao suportado: " + mime;
        }
        byte[] head = fetch(url);
        if (isPlaylist(head)) {
            // Follows a master playlist to a media one, then fetches its first segment
            for (int depth = 0; depth < 3; depth++) {
                url = firstMedia(url, head);
                if (url == null) {
                    return "playlist sem midia";
                }
                head = fetch(url);
                if (!isPlaylist(head)) {
                    return null;
                }
            }
            return "playlist aninhada demais";
        }
        if (mime.contains("mpegurl")) {
            return "playlist invalida";
        }
        boolean mp4 = head.length >= 8 && new String(head, 4, 4, StandardCharsets.ISO_8859_1)
                .equals("ftyp");
        boolean webm = head.length >= 4 && (head[0] & 0xff) == 0x1a && (head[1] & 0xff) == 0x45
                && (head[2] & 0xff) == 0xdf && (head[3] & 0xff) == 0xa3;
        // Only the MP4 ftyp box and the EBML header are recognized, so content a Cast receiver
        // also plays, such as MP3 or AAC audio, images or DASH manifests, ends in ERROR here.
        return mp4 || webm ? null : "conteudo nao reconhecido";
    }

    private static boolean isPlaylist(byte[] head) {
        return new String(head, StandardCharsets.UTF_8).startsWith("#EXTM3U");
    }

    private static String firstMedia(String playlistUrl, byte[] playlist) throws IOException {
        String[] lines = new String(playlist, StandardCharsets.UTF_8).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                return new URL(new URL(playlistUrl), line).toString();
            }
        }
        return null;
    }

    /** The first bytes (up to 64 KB) of a 2xx answer; anything else is an IOException. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " em " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (out.size() < 65536 && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            if (out.size() == 0) {
                throw new IOException("sem dados em " + url);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
