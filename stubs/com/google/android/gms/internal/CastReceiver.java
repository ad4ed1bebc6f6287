// Stand-in for a Cast receiver device (not an SDK class): in-memory state that zzbdp and the media
// channel act on. Calls answer 0 or 2005 (application not running); media messages get a
// MEDIA_STATUS reply, or INVALID_REQUEST without the current media session.
package com.google.android.gms.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CastReceiver {
    public static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final int APPLICATION_NOT_RUNNING = 2005;

    public String applicationId;
    public String sessionId;
    public boolean senderJoined;
    public int mediaSessionId;
    public String playerState = "IDLE";
    public long position;
    public final List<Integer> queue = new ArrayList<>();
    /** Every message received, as "namespace message". */
    public final List<String> messages = new ArrayList<>();
    private int sessions;

    /**
     * Any application ID launches with code 0 in this stub, while a real Cast device fails a
     * launch for an application it cannot find.
     */
    int launch(String appId, boolean relaunchIfRunning) {
        if (relaunchIfRunning || !appId.equals(applicationId)) {
            applicationId = appId;
            sessionId = "session-" + ++sessions;
        }
        senderJoined = true;
        return 0;
    }

    int join(String appId, String session) {
        if (applicationId == null || !applicationId.equals(appId) || (session != null && !session.equals(sessionId))) {
            return APPLICATION_NOT_RUNNING;
        }
        senderJoined = true;
        return 0;
    }

    int leave() {
        if (applicationId == null) {
            return APPLICATION_NOT_RUNNING;
        }
        senderJoined = false;
        return 0;
    }

    int stop(String session) {
        if (applicationId == null || !(session.isEmpty() || session.equals(sessionId))) {
            return APPLICATION_NOT_RUNNING;
        }
        applicationId = null;
        sessionId = null;
        senderJoined = false;
        return 0;
    }

    int onMessage(String namespace, String message) {
        if (applicationId == null) {
            return APPLICATION_NOT_RUNNING;
        }
        messages.add(namespace + " " + message);
        return 0;
    }

    String onMediaMessage(String message) {
        messages.add(MEDIA_NAMESPACE + " " + message);
        try {
            JSONObject request = new JSONObject(message);
            String type = request.getString("type");
            JSONObject reply = new JSONObject().put("requestId", request.optLong("requestId"));
            // LOAD is not handled: it gets INVALID_REQUEST unless it carries the current
            // mediaSessionId, and then it changes nothing, whereas a real receiver starts a new
            // media session on LOAD; here a session exists only once mediaSessionId is set from
            // outside.
            if (!type.equals("GET_STATUS") && (mediaSessionId == 0 || request.optInt("mediaSessionId") != mediaSessionId)) {
                return reply.put("type", "INVALID_REQUEST").toString();
            }
            if (type.equals("PLAY") || type.equals("PAUSE")) {
                playerState = type.equals("PLAY") ? "PLAYING" : "PAUSED";
            } else if (type.equals("STOP")) {
                playerState = "IDLE";
                mediaSessionId = 0;
                queue.clear();
            } else if (type.equals("SEEK")) {
                position = Math.round(request.getDouble("currentTime") * 1000);
                String resume = request.optString("resumeState");
                playerState = resume.equals("PLAYBACK_START") ? "PLAYING" : resume.equals("PLAYBACK_PAUSE") ? "PAUSED" : playerState;
            } else if (type.equals("QUEUE_REMOVE")) {
                JSONArray ids = request.getJSONArray("itemIds");
                for (int i = 0; i < ids.length(); i++) {
                    queue.remove(Integer.valueOf(ids.getInt(i)));
                }
            }
            JSONArray status = new JSONArray();
            if (mediaSessionId != 0) {
                JSONArray items = new JSONArray();
                for (int id : queue) {
                    items.put(new JSONObject().put("itemId", id));
                }
                // Each status entry holds only mediaSessionId, playerState and items; a real
                // receiver's MEDIA_STATUS also reports currentTime, which this stub keeps in
                // position but never sends.
                status.put(new JSONObject().put("mediaSessionId", mediaSessionId).put("playerState", playerState)
                        .put("items", items));
            }
            return reply.put("type", "MEDIA_STATUS").put("status", status).toString();
        } catch (JSONException e) {
            return "{\"type\":\"INVALID_REQUEST\"}";
        }
    }
}
