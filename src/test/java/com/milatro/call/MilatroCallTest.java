/*
 * Robolectric tests of one call from alice to bob on a fresh client, built anew in setUp for every
 * test. The ICE test checks that a CONNECTED event promotes status 200 to 1000, leaves 180 alone,
 * and empties the client's pending queue for the call. The video test checks that one camera
 * capturer lasts across media reconfigurations, and that release frees the capturer, the surface
 * helper and the stats timer. The hold test checks that HOLD replies reach the listener whose
 * request id they carry, exactly once.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCapturer;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import app.call.core.CallCounter;
import app.call.media.IceStateChangeTask;
import app.call.media.PeerObserver;
import app.call.media.PendingSignal;
import app.call.media.WebRtcSession;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.chat.request.CommandHandler;

@RunWith(RobolectricTestRunner.class)
public class MilatroCallTest {
    private MilatroClient client;
    private MilatroCall call;

    /** Records what a request's listener heard. */
    private static class Recorder implements StatusListener {
        /**
         * Counts onSuccess calls, so a reply handled twice would show as 2.
         */
        int successes;
        /**
         * Keeps only the last error heard; it stays null when no error came.
         */
        MilatroError error;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        client = new MilatroClient(context);
        call = new MilatroCall(context, client, "alice", "bob");
    }

    @Test
    public void iceConnectedTurnsAnsweredIntoMediaConnectedAndDropsQueuedCandidates() {
        call.setCallId("c1");
        call.setMediaSession(new WebRtcSession(call, new LinkedList<>(), MilatroCall.peerListenerOf(call)));
        LinkedBlockingQueue<PendingSignal> queue = new LinkedBlockingQueue<>();
        queue.add(new PendingSignal("c1", "{}"));
        // The key is the call id followed by the session id; the assertion below shows that the
        // CONNECTED task empties this queue.
        client.getPendingCandidates().put("c1" + call.getSessionId(), queue);
        PeerObserver observer = new PeerObserver(call);

        // With status 180 the task must leave the status unchanged, yet the queue must still be
        // emptied.
        call.setCallStatus(180);
        new IceStateChangeTask(observer, PeerConnection.IceConnectionState.CONNECTED, client).run();
        assertEquals(180, call.getCallStatus());
        assertTrue(queue.isEmpty());

        // From 200 the same CONNECTED event moves the status to 1000.
        call.setCallStatus(200);
        new IceStateChangeTask(observer, PeerConnection.IceConnectionState.CONNECTED, client).run();
        assertEquals(1000, call.getCallStatus());
    }

    @Test
    public void videoOpensTheCameraOnceAndTheLastReleaseDisposesItAndStopsTheTimers() {
        // CallCounter.activeCalls is a static field shared by all tests, so it is reset to 0 here
        // and raised to 1 after startCall, making this the only active call when release runs.
        CallCounter.activeCalls = 0;
        call.setVideoCall(true);
        WebRtcSession session = new WebRtcSession(call, new LinkedList<>(), MilatroCall.peerListenerOf(call));
        call.setMediaSession(session);
        session.startCall(true);
        CallCounter.activeCalls++;
        // videoCapturer is static on WebRtcSession, so the check is that reconfigureMedia keeps
        // this very instance rather than opening another camera.
        VideoCapturer capturer = WebRtcSession.videoCapturer;
        session.reconfigureMedia(false, true);
        assertSame(capturer, WebRtcSession.videoCapturer);
        // After this reconfiguration, the session and the call must still hold the same
        // localStream object.
        session.reconfigureMedia(false, false);
        assertSame(session.localStream, call.localStream);

        // The stats timer is started so that release has a timer to stop, which shows as
        // statsTimer being null afterwards.
        call.startStatsTimer();
        call.release(true);
        assertNull(call.statsTimer);
        assertNull(WebRtcSession.videoCapturer);
        assertNull(session.surfaceHelper);
    }

    @Test
    public void holdRepliesReachTheirOwnListenersOnce() {
        call.setCallStatus(200);
        Recorder hold = new Recorder();
        call.hold(hold);
        // CallCounter.counter is read right after each request to learn that request's id, which
        // the replies below carry as requestId.
        int holdId = CallCounter.counter;
        Recorder unHold = new Recorder();
        call.unHold(unHold);
        int unHoldId = CallCounter.counter;
        // Replies to both hold and unHold go through the one HOLD handler, looked up by its
        // command code.
        CommandHandler handler = CommandHandler.handlers.get(CommandType.HOLD.code);

        // An error reply (r 3) for the unHold id must reach only the unHold recorder, with its
        // code and message taken from the packet.
        handler.handle(client, packet("{\"requestId\":" + unHoldId + ",\"r\":3,\"message\":\"No such call\"}"));
        assertEquals(3, unHold.error.getCode());
        assertEquals("No such call", unHold.error.getMessage());
        assertEquals(0, hold.successes);
        assertNull(hold.error);

        // The same success reply arrives twice, and the listener must fire only once.
        handler.handle(client, packet("{\"requestId\":" + holdId + ",\"r\":0}"));
        handler.handle(client, packet("{\"requestId\":" + holdId + ",\"r\":0}"));
        assertEquals(1, hold.successes);
        assertNull(hold.error);
    }

    /**
     * Wraps a JSON body as a HOLD packet for the handler.
     */
    private static CallRequest packet(String body) {
        return new CallRequest(CommandType.HOLD.code, body);
    }
}
