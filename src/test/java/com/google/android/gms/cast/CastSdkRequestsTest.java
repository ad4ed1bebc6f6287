/*
 * Checks, under Robolectric, that RemoteMediaPlayer and Cast.CastApi requests sent through a
 * GoogleApiClient built on zzbdp reach an in-memory CastReceiver and change its fields, and which
 * status codes come back. Each test gets a fresh receiver, client and player from the field
 * initializers. Media commands only succeed after loadMedia, because the player learns the media
 * session through requestStatus. Code 0 means success. Failing media requests give 2100 and
 * failing Cast API requests give 2001, and in both cases the receiver's state and message log stay
 * unchanged.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.CastReceiver;
import com.google.android.gms.internal.zzbdp;
import com.google.android.gms.internal.zzbea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastSdkRequestsTest {
    /**
     * Holds everything the tests assert on: player state, queue, position, application and session
     * ids, the joined flag and every message that reached it.
     */
    private final CastReceiver receiver = new CastReceiver();
    /**
     * The receiver is wrapped by the client, and the client by the api, so setConnected(false) on
     * this client cuts off every request from both the player and Cast.CastApi.
     */
    private final zzbdp client = new zzbdp(receiver);
    private final GoogleApiClient api = new GoogleApiClient(client);
    private final RemoteMediaPlayer player = new RemoteMediaPlayer();

    /**
     * Blocks on await until the request completes and keeps only the status code, so each
     * assertion compares 0, 2100 or 2001.
     */
    private static int code(zzbea request) {
        return request.await().getStatus().getStatusCode();
    }

    /** Media with items 1, 2, 3 on the receiver, learned by the player through requestStatus. */
    private void loadMedia() throws Exception {
        // A nonzero session id marks media as loaded on the receiver; stop later sets it back to
        // 0.
        receiver.mediaSessionId = 7;
        receiver.playerState = "PLAYING";
        receiver.queue.addAll(Arrays.asList(1, 2, 3));
        // This call is what gives the player the session. The third test shows that without it
        // play, pause, stop and seek fail with 2100.
        RemoteMediaPlayer.MediaChannelResult result = (RemoteMediaPlayer.MediaChannelResult) player.requestStatus(api).await();
        assertEquals(0, result.getStatus().getStatusCode());
        // The custom data carries the receiver's status array, and its first entry must echo the
        // PLAYING state set above.
        assertEquals("PLAYING", result.getCustomData().getJSONArray("status").getJSONObject(0).getString("playerState"));
    }

    @Test
    public void mediaRequestsChangeTheReceiverAndSucceed() throws Exception {
        loadMedia();
        assertEquals(0, code(player.pause(api)));
        assertEquals("PAUSED", receiver.playerState);
        assertEquals(0, code(player.play(api)));
        assertEquals("PLAYING", receiver.playerState);
        // RESUME_STATE_PAUSE moves the position to 42500 ms and also pauses playback, which was
        // PLAYING before the seek.
        assertEquals(0, code(player.seek(api, 42500, RemoteMediaPlayer.RESUME_STATE_PAUSE)));
        assertEquals(42500, receiver.position);
        assertEquals("PAUSED", receiver.playerState);
        // Removing item id 2 from [1, 2, 3] leaves [1, 3]; the null argument is the custom data.
        assertEquals(0, code(player.queueRemoveItem(api, 2, null)));
        assertEquals(Arrays.asList(1, 3), receiver.queue);
        assertEquals(0, code(player.stop(api)));
        assertEquals("IDLE", receiver.playerState);
        assertEquals(0, receiver.mediaSessionId);
    }

    @Test
    public void queueRemoveOfAnItemNotInTheQueueSendsNothing() throws Exception {
        loadMedia();
        // Snapshot of the message count, used to tell whether a request reached the receiver at
        // all.
        int sent = receiver.messages.size();
        // Id 99 is not in the queue: the request still reports 0, but no message is sent and the
        // queue is unchanged.
        assertEquals(0, code(player.queueRemoveItem(api, 99, null)));
        assertEquals(sent, receiver.messages.size());
        assertEquals(Arrays.asList(1, 2, 3), receiver.queue);
    }

    @Test
    public void mediaRequestsFailWith2100WithoutMediaSessionOrConnection() throws Exception {
        // With no media loaded on the receiver, requestStatus still succeeds but gives the player
        // no session, so the four commands below fail with 2100 and send nothing.
        assertEquals(0, code(player.requestStatus(api)));
        int sent = receiver.messages.size();
        assertEquals(2100, code(player.play(api)));
        assertEquals(2100, code(player.pause(api)));
        assertEquals(2100, code(player.stop(api)));
        assertEquals(2100, code(player.seek(api, 1000, RemoteMediaPlayer.RESUME_STATE_UNCHANGED)));
        assertEquals(sent, receiver.messages.size());

        loadMedia();
        // Once the client is disconnected, even requestStatus fails. PLAYING and the full queue
        // afterwards prove that no command was applied.
        client.setConnected(false);
        assertEquals(2100, code(player.requestStatus(api)));
        assertEquals(2100, code(player.pause(api)));
        assertEquals(2100, code(player.stop(api)));
        assertEquals(2100, code(player.seek(api, 1000, RemoteMediaPlayer.RESUME_STATE_PAUSE)));
        assertEquals(2100, code(player.queueRemoveItem(api, 1, null)));
        assertEquals("PLAYING", receiver.playerState);
        assertEquals(Arrays.asList(1, 2, 3), receiver.queue);
    }

    @Test
    public void castApiRequestsChangeTheReceiverAndSucceed() {
        // The first launch creates session-1; launching the same app id again reuses it.
        assertEquals(0, code(Cast.CastApi.launchApplication(api, "app")));
        assertEquals("app", receiver.applicationId);
        assertEquals("session-1", receiver.sessionId);
        assertEquals(0, code(Cast.CastApi.launchApplication(api, "app")));
        assertEquals("session-1", receiver.sessionId);
        // relaunchIfRunning forces a new session although the app is running, so the id moves to
        // session-2.
        LaunchOptions relaunch = new LaunchOptions();
        relaunch.setRelaunchIfRunning(true);
        assertEquals(0, code(Cast.CastApi.launchApplication(api, "app", relaunch)));
        assertEquals("session-2", receiver.sessionId);

        // A namespace with the urn:x-cast: prefix is accepted, and the receiver logs the namespace
        // and message joined by one space.
        assertEquals(0, code(Cast.CastApi.sendMessage(api, "urn:x-cast:test", "hello")));
        assertEquals(Arrays.asList("urn:x-cast:test hello"), receiver.messages);

        // Leaving detaches the sender without stopping the app, and joining by app id and session
        // id attaches it again.
        assertEquals(0, code(Cast.CastApi.leaveApplication(api)));
        assertFalse(receiver.senderJoined);
        assertEquals(0, code(Cast.CastApi.joinApplication(api, "app", "session-2")));
        assertTrue(receiver.senderJoined);
        assertEquals(0, code(Cast.CastApi.stopApplication(api, "session-2")));
        assertNull(receiver.applicationId);

        assertEquals(0, code(Cast.CastApi.launchApplication(api, "other")));
        // Stopping without a session id stops whichever app is running, here "other".
        assertEquals(0, code(Cast.CastApi.stopApplication(api)));
        assertNull(receiver.applicationId);
    }

    @Test
    public void castApiErrorsGive2001() {
        assertEquals(0, code(Cast.CastApi.launchApplication(api, "app")));
        // Empty and null session ids are rejected alike, with code 2001 and the same message.
        for (String sessionId : new String[] {"", null}) {
            Status status = Cast.CastApi.stopApplication(api, sessionId).await().getStatus();
            assertEquals(2001, status.getStatusCode());
            assertEquals("IllegalArgument: sessionId cannot be null or empty", status.getStatusMessage());
        }
        // A namespace without the urn:x-cast: prefix fails with 2001, and nothing is logged.
        assertEquals(2001, code(Cast.CastApi.sendMessage(api, "not-a-namespace", "hello")));
        assertTrue(receiver.messages.isEmpty());

        // While disconnected, all seven Cast API calls fail with 2001. The unchanged app id,
        // joined flag and empty log show that none of them reached the receiver.
        client.setConnected(false);
        assertEquals(2001, code(Cast.CastApi.sendMessage(api, "urn:x-cast:test", "hello")));
        assertEquals(2001, code(Cast.CastApi.launchApplication(api, "other")));
        assertEquals(2001, code(Cast.CastApi.launchApplication(api, "other", new LaunchOptions())));
        assertEquals(2001, code(Cast.CastApi.joinApplication(api, "app", "session-1")));
        assertEquals(2001, code(Cast.CastApi.leaveApplication(api)));
        assertEquals(2001, code(Cast.CastApi.stopApplication(api)));
        assertEquals(2001, code(Cast.CastApi.stopApplication(api, "session-1")));
        assertEquals("app", receiver.applicationId);
        assertTrue(receiver.senderJoined);
        assertTrue(receiver.messages.isEmpty());
    }
}
