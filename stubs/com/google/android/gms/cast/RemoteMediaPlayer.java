// Stand-in for the Cast SDK's RemoteMediaPlayer: the entry points that create and run the zzay-zzbh
// requests, the media channel (zzext) they send through, its sender (zzexu) and the request base zzb.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzbea;
import com.google.android.gms.internal.zzbel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaPlayer {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    final Object mLock = new Object();
    final Sender zzexu = new Sender();
    final MediaChannel zzext = new MediaChannel(zzexu);

    public zzbea queueRemoveItem(GoogleApiClient client, int itemId, JSONObject customData) {
        return client.execute(new zzay(this, client, itemId, client, customData));
    }

    public zzbea pause(GoogleApiClient client) {
        return client.execute(new zzbb(this, client, client, null));
    }

    public zzbea stop(GoogleApiClient client) {
        return client.execute(new zzbc(this, client, client, null));
    }

    public zzbea play(GoogleApiClient client) {
        return client.execute(new zzbd(this, client, client, null));
    }

    public zzbea seek(GoogleApiClient client, long position, int resumeState) {
        return client.execute(new zzbe(this, client, client, position, resumeState, null));
    }

    public zzbea requestStatus(GoogleApiClient client) {
        return client.execute(new zzbh(this, client, client));
    }

    /** The item's index in the queue of the last media status, or -1. */
    int zzbc(int itemId) {
        return zzext.items.indexOf(itemId);
    }

    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }

    interface RequestTracker {
        void zza(int statusCode, JSONObject reply);
    }

    abstract static class zzb extends zzbea {
        final RequestTracker zzezb = (statusCode, reply) -> setResult(result(new Status(statusCode), reply));

        zzb(GoogleApiClient googleApiClient) {
            super(googleApiClient);
        }

        @Override
        protected MediaChannelResult zzb(Status status) {
            return result(status, null);
        }

        private static MediaChannelResult result(Status status, JSONObject reply) {
            return new MediaChannelResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public JSONObject getCustomData() {
                    return reply;
                }
            };
        }
    }

    static final class Sender {
        private GoogleApiClient client;

        void zzb(GoogleApiClient client) {
            this.client = client;
        }

        String send(String message) {
            if (client == null) {
                throw new IllegalStateException("No GoogleApiClient to send through");
            }
            return client.getClient().sendMediaMessage(message);
        }
    }

    /** Completes each request from the reply: 0 for MEDIA_STATUS, else 2100. Keeps the last status. */
    static final class MediaChannel {
        private final Sender sender;
        private long requestId;
        private int mediaSessionId;
        final List<Integer> items = new ArrayList<>();

        MediaChannel(Sender sender) {
            this.sender = sender;
        }

        void zza(RequestTracker tracker) {
            send(tracker, message("GET_STATUS"));
        }

        void zza(RequestTracker tracker, JSONObject customData) throws zzbel {
            send(tracker, command("PAUSE", customData));
        }

        void zzb(RequestTracker tracker, JSONObject customData) throws zzbel {
            send(tracker, command("STOP", customData));
        }

        void zzc(RequestTracker tracker, JSONObject customData) throws zzbel {
            send(tracker, command("PLAY", customData));
        }

        void zza(RequestTracker tracker, long position, int resumeState, JSONObject customData) throws zzbel {
            String resume = resumeState == RESUME_STATE_PLAY ? "PLAYBACK_START"
                    : resumeState == RESUME_STATE_PAUSE ? "PLAYBACK_PAUSE" : null;
            send(tracker, command("SEEK", customData, "currentTime", position / 1000.0, "resumeState", resume));
        }

        void zza(RequestTracker tracker, int[] itemIds, JSONObject customData) throws zzbel {
            JSONArray ids = new JSONArray();
            for (int id : itemIds) {
                ids.put(id);
            }
            send(tracker, command("QUEUE_REMOVE", customData, "itemIds", ids));
        }

        private JSONObject command(String type, JSONObject customData, Object... fields) throws zzbel {
            if (mediaSessionId == 0) {
                throw new zzbel("No current media session");
            }
            JSONObject message = message(type, fields);
            put(message, "mediaSessionId", mediaSessionId);
            put(message, "customData", customData);
            return message;
        }

        private JSONObject message(String type, Object... fields) {
            JSONObject message = new JSONObject();
            put(message, "type", type);
            put(message, "requestId", ++requestId);
            for (int i = 0; i < fields.length; i += 2) {
                put(message, (String) fields[i], fields[i + 1]);
            }
            return message;
        }

        /**
         * This stub completes each request at once, from the reply that sendMediaMessage returns.
         * In the Cast SDK, the receiver's reply arrives later as a message on the media channel
         * and is matched to its request by requestId.
         */
        private void send(RequestTracker tracker, JSONObject message) {
            JSONObject reply;
            try {
                reply = new JSONObject(sender.send(message.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException("Bad reply from the receiver", e);
            }
            boolean isStatus = "MEDIA_STATUS".equals(reply.optString("type"));
            if (isStatus) {
                JSONObject status = reply.optJSONArray("status").optJSONObject(0);
                JSONArray list = status == null ? null : status.optJSONArray("items");
                mediaSessionId = status == null ? 0 : status.optInt("mediaSessionId");
                items.clear();
                for (int i = 0; list != null && i < list.length(); i++) {
                    items.add(list.optJSONObject(i).optInt("itemId"));
                }
            }
            tracker.zza(isStatus ? 0 : 2100, reply);
        }

        private static void put(JSONObject json, String name, Object value) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
