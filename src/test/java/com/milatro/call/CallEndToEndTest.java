/*
 * Runs two-party calls end to end: each test logs in new users through Fixture, lets the caller
 * makeCall, takes the callee's incoming MilatroCall from its Fixture.Events queue, then drives
 * answer, reject, hangup, hold, DTMF, transfers, call info and media controls. Log implements both
 * the call listener and StatusListener, so one object records call callbacks and the results of
 * single requests as text, and expect takes out the first match so each event is consumed once. A
 * call's listener must be set before the step it should hear, and initAnswer precedes answer;
 * answered bundles that path up to both sides reporting media connected.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnectionFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.call.media.WebRtcSession;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.chat.storage.LocalStorage;
import server.EndToEnd;
import server.Fixture;

/** The calling jobs end to end: two clients logged in to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CallEndToEndTest extends EndToEnd {
    /**
     * Numbers each caller and callee pair; the first Call constructor increments it once and uses
     * the same number for "a" and "b".
     */
    private static int users;

    /** Records, as text, what a call's listener and its requests' listeners hear. */
    static class Log implements MilatroCall.MilatroCallListener, StatusListener {
        /**
         * Written from callback threads while expect iterates and removes, hence copy-on-write.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        /** Waits up to 10 s for an event that starts with prefix, and takes it. */
        String expect(String prefix) throws InterruptedException {
            // 500 checks 20 ms apart give the documented 10 s; the sleep runs after each pass.
            for (int i = 0; i < 500; i++, Thread.sleep(20)) {
                for (String event : events) {
                    // remove returns false if another expect took an equal string first, and the
                    // loop then goes on looking.
                    if (event.startsWith(prefix) && events.remove(event)) {
                        return event;
                    }
                }
            }
            throw new AssertionError("no event " + prefix + " in " + events);
        }

        public void onCallInfo(MilatroCall c, JSONObject info) { events.add("info " + info); }
        public void onError(MilatroCall c, int code, String message) { events.add("error " + code + " " + message); }
        /**
         * Only the state is recorded, so "other ANSWERED" or "other ENDED".
         */
        public void onHandledOnAnotherDevice(MilatroCall c, MilatroCall.SignalingState s, String from) { events.add("other " + s); }
        /**
         * Records the number of local video tracks: 0 for a voice call, 1 once video is enabled.
         */
        public void onLocalStream(MilatroCall c) { events.add("localStream " + c.localStream.videoTracks.size()); }
        /**
         * Records the state together with the call status, e.g. "media CONNECTED 1000".
         */
        public void onMediaStateChange(MilatroCall c, MilatroCall.MediaState s) { events.add("media " + s + " " + c.getCallStatus()); }
        public void onRemoteStream(MilatroCall c) { events.add("remoteStream " + c.remoteStream.videoTracks.size()); }
        public void onSignalingStateChange(MilatroCall c, MilatroCall.SignalingState s, String reason, int code, String m) {
            // Records the state and code, e.g. "RINGING 180" or "ENDED 486"; the reason and
            // message are left out.
            events.add(s + " " + code);
        }
        public void onSuccess() { events.add("success"); }
        public void onError(MilatroError error) { events.add("error " + error.getCode() + " " + error.getMessage()); }
    }

    /** A call from a new user to another new user, up to the callee's incoming call. */
    static class Call {
        final Fixture.Events a, b;
        final MilatroCall out;
        final MilatroCall in;
        final Log outLog = new Log(), inLog = new Log();

        Call(boolean video, String custom) throws Exception {
            // Arguments are evaluated left to right, so "b" + users reads the number just
            // incremented for "a".
            this(Fixture.login(context(), "a" + ++users), Fixture.login(context(), "b" + users), video, custom);
        }

        Call(Fixture.Events a, Fixture.Events b, boolean video, String custom) throws Exception {
            this.a = a;
            this.b = b;
            out = new MilatroCall(context(), a.client, a.client.getUserId(), b.client.getUserId());
            out.setVideoCall(video);
            out.setCustom(custom);
            // The listener goes on before makeCall so CALLING is recorded.
            out.setCallListener(outLog);
            out.makeCall();
            in = b.incomingCalls.poll(10, TimeUnit.SECONDS);
            // The callee's listener is attached only now, so nothing it heard before this point is
            // recorded.
            in.setCallListener(inLog);
        }

        /** initAnswer and answer, up to both sides' media connected. */
        Call answered() throws Exception {
            in.initAnswer(context(), b.client);
            // initAnswer alone makes the caller hear ringing with 180; answer then gives ANSWERED
            // and 200.
            outLog.expect("RINGING 180");
            in.answer();
            inLog.expect("ANSWERED");
            outLog.expect("ANSWERED 200");
            outLog.expect("media CONNECTED 1000");
            inLog.expect("media CONNECTED 1000");
            return this;
        }
    }

    @Test
    public void loginMakesTheClientReadyAndABadTokenIsRefused() throws Exception {
        Fixture.Events alice = Fixture.login(context(), "alice");
        // After login the client is both ready and connected.
        assertTrue(alice.client.isReady() && alice.client.isConnected());

        MilatroClient refused = new MilatroClient(context());
        Fixture.Events events = new Fixture.Events(refused);
        refused.setConnectionListener(events);
        // An invalid token reaches the connection listener as a 401 login error and leaves the
        // client not ready.
        refused.connect("not-a-token");
        events.expect("loginError 401");
        assertFalse(refused.isReady());
    }

    @Test
    public void makeCallReachesTheCalleeWithItsDataAndAnOfflineCalleeIsAnError() throws Exception {
        Call call = new Call(true, "{\"topic\":\"x\"}");
        call.outLog.expect("CALLING");
        assertNotNull(call.out.getCallId());
        assertEquals(MilatroCall.SignalingState.CALLING, call.out.getState());
        assertEquals(call.out.getCallId(), call.in.getCallId());
        assertEquals(call.a.client.getUserId(), call.in.getFrom());
        assertEquals(call.b.client.getUserId(), call.in.getTo());
        assertTrue(call.in.isVideoCall());
        // The video flag and the custom string set by the caller arrive unchanged on the callee's
        // call.
        assertEquals("{\"topic\":\"x\"}", call.in.getCustomDataFromYourServer());

        MilatroCall nobody = new MilatroCall(context(), call.a.client, call.a.client.getUserId(), "nobody");
        Log log = new Log();
        nobody.setCallListener(log);
        nobody.makeCall();
        // Calling an offline user reports 480 with the server's message and ends the call.
        assertEquals("error 480 User nobody is not online.", log.expect("error"));
        assertEquals(MilatroCall.SignalingState.ENDED, nobody.getState());
    }

    @Test
    public void answeredCallConnectsBothSidesMedia() throws Exception {
        Call call = new Call(false, null).answered();
        for (Log log : new Log[] {call.outLog, call.inLog}) {
            // Voice call: both sides report a local stream without video tracks.
            log.expect("localStream 0");
        }
        call.outLog.expect("remoteStream 0");
        call.inLog.expect("remoteStream 0");
        // 1000 is the status that "media CONNECTED 1000" also shows.
        assertEquals(1000, call.in.getCallStatus());
        assertNotNull(call.out.remoteStream);
    }

    @Test
    public void theCalleesOtherDeviceHearsThatOneDeviceAnsweredOrRefused() throws Exception {
        Fixture.Events a = Fixture.login(context(), "a" + ++users);
        Fixture.Events b = Fixture.login(context(), "b" + users);
        // The same user logged in twice acts as two devices, and each receives the incoming call.
        Fixture.Events otherDevice = Fixture.login(context(), "b" + users);
        Call call = new Call(a, b, false, null);
        MilatroCall elsewhere = otherDevice.incomingCalls.poll(10, TimeUnit.SECONDS);
        assertEquals(call.in.getCallId(), elsewhere.getCallId());
        Log elsewhereLog = new Log();
        elsewhere.setCallListener(elsewhereLog);
        elsewhere.initAnswer(context(), otherDevice.client);
        call.answered();
        // The other device only initAnswered, so it hears that another device answered.
        elsewhereLog.expect("other ANSWERED");
        call.out.hangup();
        // A hangup by the caller ends the callee with 487.
        call.inLog.expect("ENDED 487");

        Call again = new Call(a, b, false, null);
        elsewhere = otherDevice.incomingCalls.poll(10, TimeUnit.SECONDS);
        // The same Log is reused for the second call's copy on the other device.
        elsewhere.setCallListener(elsewhereLog);
        again.in.reject();
        again.outLog.expect("ENDED 486");
        // A reject by one device ends the caller with 486 and is reported to the user's other
        // device.
        elsewhereLog.expect("other ENDED");
    }

    @Test
    public void aSecondIncomingCallSharesTheMediaFactoryAndEndingItKeepsTheFirstCallsMedia() throws Exception {
        Call first = new Call(false, null).answered();
        // The media factory is a static shared by every call in the process.
        PeerConnectionFactory factory = WebRtcSession.peerFactory;
        Call second = new Call(Fixture.login(context(), "a" + ++users), first.b, false, null);
        second.in.initAnswer(context(), first.b.client);
        second.outLog.expect("RINGING 180");
        assertSame(factory, WebRtcSession.peerFactory);
        second.out.hangup();
        second.inLog.expect("ENDED 487");
        // Media sessions are released asynchronously, hence eventually.
        eventually("second call released", () -> second.out.getMediaSession() == null && second.in.getMediaSession() == null);
        assertSame(factory, WebRtcSession.peerFactory);
        // Ending the second call keeps the shared factory and audio source the first call still
        // uses.
        assertNotNull(WebRtcSession.audioSource);
    }

    @Test
    public void anIncomingCallWhoseRequestLacksIceServersIsReportedToItsListener() throws Exception {
        Call call = new Call(false, null);
        // Replaces the stored request for this call with one that has no iceServers, so initAnswer
        // has no ICE configuration.
        call.b.client.getCallRequests().put(call.in.getCallId(),
                new CallRequest(CommandType.CALL_START_FROM_SERVER.code, "{\"fromInternal\":true}"));
        call.in.initAnswer(context(), call.b.client);
        assertTrue(call.inLog.expect("error -1").contains("iceServers"));
        // The failure is reported as error -1 naming iceServers, and no media session is created.
        assertNull(call.in.getMediaSession());
    }

    @Test
    public void rejectEndsTheCallerWith486AndReleasesBoth() throws Exception {
        Call call = new Call(false, null);
        call.in.initAnswer(context(), call.b.client);
        call.outLog.expect("RINGING 180");
        // initAnswer has already built local media before the reject.
        call.inLog.expect("localStream");
        call.in.reject();
        call.outLog.expect("ENDED 486");
        call.in.release(true); // reject() leaves the local call as it is
        assertNull(call.out.getMediaSession());
        // The caller's client no longer lists the call once it ended.
        assertFalse(call.a.client.getCalls().containsKey(call.out.getCallId()));
        assertNull(call.in.getMediaSession());
        assertFalse(call.b.client.getCalls().containsKey(call.in.getCallId()));
    }

    @Test
    public void hangupEndsTheOtherSideAndSavesAndPostsTheStats() throws Exception {
        Call call = new Call(false, null).answered();
        String callId = call.out.getCallId();
        call.out.hangup();
        call.inLog.expect("ENDED 487");
        eventually("both sessions released", () -> call.out.getMediaSession() == null && call.in.getMediaSession() == null);
        assertFalse(call.a.client.getCalls().containsKey(callId) || call.b.client.getCalls().containsKey(callId));
        // The ended call's stats are saved in local storage under "stats" and include the call id.
        assertTrue(LocalStorage.getInstance(context()).get("stats").contains(callId));
        // Both sides post their stats to the server, so exactly two reports carry this call id.
        eventually("both stats posted", () -> fixture.server.statsReceived.stream().filter(s -> callId.equals(s.optString("callId"))).count() == 2);
    }

    @Test
    public void holdAndUnholdAnAnsweredVoiceCall() throws Exception {
        Call call = new Call(false, null);
        Log refused = new Log();
        call.out.hold(refused);
        // Hold before the call is answered fails with -2.
        assertEquals("error -2 Call not answered.", refused.expect("error"));
        call.answered();
        call.out.hold(call.outLog);
        call.outLog.expect("success");
        assertTrue(call.out.holdState);
        // unHold succeeds from the other side's call too.
        call.in.unHold(call.inLog);
        call.inLog.expect("success");
    }

    @Test
    public void dtmfAndTransfersGetTheServersAnswer() throws Exception {
        Call call = new Call(false, null).answered();
        call.out.sendDTMF("12#A", call.outLog);
        call.outLog.expect("success");
        call.out.sendDTMF("12x", call.outLog);
        // "12#A" is accepted but "12x" is refused by the server with 400 and its message.
        assertEquals("error 400 Invalid DTMF digits: 12x", call.outLog.expect("error"));
        call.out.transferToPhone("+15550100", "+15550199", call.outLog);
        call.outLog.expect("success");
        call.in.transferToUserId("nobody", call.inLog);
        // A transfer to an offline user gets the same 480 as calling one.
        assertEquals("error 480 User nobody is not online.", call.inLog.expect("error"));
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        Call call = new Call(false, null).answered();
        call.in.sendCallInfo(new JSONObject().put("note", "hi"));
        // The JSON sent by one side reaches the other's onCallInfo as its text.
        assertEquals("info {\"note\":\"hi\"}", call.outLog.expect("info"));
    }

    @Test
    public void mediaControlsActOnTheSession() throws Exception {
        Call call = new Call(false, null).answered();
        call.out.mute(true);
        // Muting disables the session's audio track asynchronously; isMute reflects it at once.
        eventually("audio muted", () -> !call.out.getMediaSession().audioTrack.enabled());
        assertTrue(call.out.isMute());
        call.out.setSpeakerphoneOn(true);
        assertTrue(call.out.isSpeakerPhoneOn());

        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        call.in.getStats(stats::add);
        // Stats arrive through the callback, and bytes received are above zero once media
        // connected.
        assertTrue(stats.poll(10, TimeUnit.SECONDS).callBytesReceived > 0);

        call.out.enableVideo(true);
        // Enabling video mid-call renegotiates: the local stream gains a video track, and so does
        // the other side's remote stream.
        call.outLog.expect("localStream 1");
        call.inLog.expect("remoteStream 1");
        assertTrue(call.out.isVideoCall());
        Log refused = new Log();
        call.out.hold(refused);
        // Now that the call is a video call, hold is refused with -1.
        assertEquals("error -1 Only can hold a voice call.", refused.expect("error"));
        call.out.renderLocalView(true);
        call.in.renderRemoteView(false);
        assertNotNull(call.out.localView);
        assertNotNull(call.in.remoteView);
        BlockingQueue<Boolean> front = new LinkedBlockingQueue<>();
        call.out.switchCamera(front::add);
        // The switchCamera callback receives false here.
        assertFalse(front.poll(10, TimeUnit.SECONDS));

        String ufrag = remoteUfrag(call.out);
        call.out.restartIce();
        // restartIce leads to a new answer whose ICE user fragment differs from the one read
        // before.
        eventually("ICE restarted", () -> !ufrag.equals(remoteUfrag(call.out)));
    }

    /** The ICE user fragment of the answer that the other side sent. */
    private static String remoteUfrag(MilatroCall call) {
        // With (?s) the lazy .*? stops at the first a=ice-ufrag: and captures its word characters,
        // and the whole SDP is replaced by the capture: "v=0\r\na=ice-ufrag:Ab12\r\n..." gives
        // "Ab12". With no match the description comes back unchanged.
        return call.getMediaSession().peerConnection.getRemoteDescription().description
                .replaceAll("(?s).*?a=ice-ufrag:(\\w+).*", "$1");
    }

    @Test
    public void makeCallOrAnswerBeforeConnectingIsAnError() throws Exception {
        MilatroClient client = new MilatroClient(context());
        Log log = new Log();
        MilatroCall call = new MilatroCall(context(), client, "me", "you");
        call.setCallListener(log);
        // The client was never connected, so makeCall and answer each report error -1 with the
        // same message.
        call.makeCall();
        assertEquals("error -1 MilatroClient has not been connected yet.", log.expect("error"));
        call.answer();
        assertEquals("error -1 MilatroClient has not been connected yet.", log.expect("error"));
    }
}
