/*
 * MilatroCall holds the state of one call: identities and aliases, signaling flags and status
 * codes, the WebRTC media session and its streams, the render views, two timers and the collected
 * stats. Answer, make, hang up, init-answer and set-listener are not done inline; each is wrapped
 * in a task object and handed to the client's executor, so they return before the work happens.
 * Hold, unhold, transfer and DTMF take a fresh request id from CallCounter under its lock and
 * store the status listener under that id. They then send a request through CallSignaling or the
 * client connection. The static xxxOf and assignXxx helpers let other code read and write the
 * public fields directly. release undoes the setup in a fixed order: timers, the client's maps,
 * the media session, the views, the shared audio router, and last the stats upload.
 */
package com.milatro.call;

import app.client.signaling.call.CallSignaling;
import app.call.core.AudioRouteController;
import app.call.core.CallCounter;
import app.chat.storage.LocalStorage;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

import android.content.Context;
import android.media.AudioManager;

import app.call.media.AnswerCallTask;
import app.call.media.AudioFocusListener;
import app.call.media.CallEventListener;
import app.call.media.CallTeardownTask;
import app.call.media.InitCallTask;
import app.call.media.JsonStatsTimerTask;
import app.call.media.OfferSdpObserver;
import app.call.media.SetCallListenerTask;
import app.call.media.StartCallTask;
import app.call.media.StatsTimerTask;
import app.call.media.WebRtcSession;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import app.common.util.text.ConstraintUtil;

/**
 * MilatroCall represents the phone call.
 */
public class MilatroCall {
    /**
     * Listens for audio focus changes.
     */
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener();
    /**
     * Static, so one router is shared by every call; release of any call releases it and sets it
     * to null, after which isSpeakerPhoneOn returns false and setSpeakerphoneOn does nothing until
     * it is set again.
     */
    public static AudioRouteController audioRouter;
    public MilatroClient client;
    /**
     * restartIce clears reconnecting and callEnded before it creates the new offer; otherwise
     * these flags change only through their setters.
     */
    public boolean reconnecting, videoUpgradePending, callEnded;

    // Signaling state
    public boolean ringing;
    /**
     * The custom, quality, customDataFromYourServer and customId fields are only stored and
     * returned here; no method in this class reads them for its own logic.
     */
    public String custom;
    public int quality;
    public String customDataFromYourServer;
    public String customId;
    public String sessionId;
    public MediaStream remoteStream;
    /**
     * Written through assignSipStatusCode and read through sipStatusCodeOf or getSipStatusCode.
     */
    public int sipStatusCode;
    /**
     * Created by startStatusTimer with a one-second period and cancelled, then set to null, at the
     * start of release.
     */
    public TimerTask statusTimerTask;

    public Timer statusTimer;
    /**
     * Call ID.
     */
    public String callId;
    /**
     * Alias of the caller.
     */
    public String fromAlias;
    public MediaStream localStream;
    /**
     * Alias of the callee.
     */
    public String toAlias;
    public String from;
    public String to;
    /**
     * appToPhoneCall and phoneToAppCall are plain flags set by their setters; nothing in this
     * class branches on them.
     */
    public boolean appToPhoneCall;
    public boolean phoneToAppCall;
    /**
     * Indicates whether this call is video call or not.
     */
    public boolean videoCall;
    public boolean remoteAnswered;

    // Media session
    public WebRtcSession mediaSession;
    /**
     * Built in the field initializer with this call, so it exists before either constructor body
     * runs and is shared by whatever code fetches it through peerListenerOf.
     */
    public WebRtcSession.WebRtcListener peerListener = new CallEventListener(this);

    /**
     * Only the context-taking constructor sets this to true; a call built by the callId
     * constructor starts with false until setLocalMediaEnabled changes it.
     */
    public boolean localMediaEnabled;

    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    /**
     * Both render overloads pass this to view.init, so it should be set through setEglContext
     * before any render method is called.
     */
    public EglBase.Context eglContext;
    public long startTime;
    public TimerTask statsTimerTask;
    public Timer statsTimer;
    /**
     * Replaced with a fresh empty array by startStatsTimer; saveAndSendStats persists and uploads
     * whatever it holds.
     */
    public JSONArray statsArray;
    /**
     * incrementTicks returns the old value, so with ticks at 4 the caller gets 4 and the field
     * becomes 5.
     */
    public int ticks;
    /**
     * hold and unHold flip this right after sending the request, before any reply arrives on the
     * registered listener.
     */
    public boolean holdState;
    public MilatroCallListener callListener;
    /**
     * hold, unHold and both transfer methods accept only 200 or 1000 here; any other value yields
     * error -2 "Call not answered."
     */
    public int callStatus;

    /**
     * Set through setSignalingState or assignSignalingState and returned unchanged by getState.
     */
    public SignalingState signalingState;
    public boolean mute;
    public Context context;

    /**
     * Used for a call created on this device: it keeps the context and enables local media, but
     * leaves callId null and does not add the call to the client's call map.
     */
    public MilatroCall(Context context, MilatroClient client, String from, String to) {
        this.context = context;
        this.client = client;
        this.from = from;
        this.to = to;
        this.localMediaEnabled = true;
    }

    /**
     * Registers the call in client.getCalls() under callId at once, so client must be non-null.
     * context stays null until assignContext sets it, and getLocalView or getRemoteView would
     * build their views from that value.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.client = client;
        this.from = from;
        this.to = to;
        client.getCalls().put(callId, this);
    }

    /**
     * The static accessors from here down to videoCallOf only return the named field of the given
     * call, with no checks or side effects.
     */
    public static int sipStatusCodeOf(MilatroCall milatroCall) {
        return milatroCall.sipStatusCode;
    }

    public static String callIdOf(MilatroCall milatroCall) {
        return milatroCall.callId;
    }

    public static MilatroClient clientOf(MilatroCall milatroCall) {
        return milatroCall.client;
    }

    public static SignalingState signalingStateOf(MilatroCall milatroCall) {
        return milatroCall.signalingState;
    }

    public static boolean remoteAnsweredOf(MilatroCall milatroCall) {
        return milatroCall.remoteAnswered;
    }

    public static WebRtcSession.WebRtcListener peerListenerOf(MilatroCall milatroCall) {
        return milatroCall.peerListener;
    }

    public static String sessionIdOf(MilatroCall milatroCall) {
        return milatroCall.sessionId;
    }

    public static boolean reconnectingOf(MilatroCall milatroCall) {
        return milatroCall.reconnecting;
    }

    public static boolean ringingOf(MilatroCall milatroCall) {
        return milatroCall.ringing;
    }

    public static TimerTask statsTimerTaskOf(MilatroCall milatroCall) {
        return milatroCall.statsTimerTask;
    }

    public static Timer statsTimerOf(MilatroCall milatroCall) {
        return milatroCall.statsTimer;
    }

    public static TimerTask statusTimerTaskOf(MilatroCall milatroCall) {
        return milatroCall.statusTimerTask;
    }

    public static Timer statusTimerOf(MilatroCall milatroCall) {
        return milatroCall.statusTimer;
    }

    public static int callStatusOf(MilatroCall milatroCall) {
        return milatroCall.callStatus;
    }

    public static boolean localMediaEnabledOf(MilatroCall milatroCall) {
        return milatroCall.localMediaEnabled;
    }

    public static SurfaceViewRenderer localViewOf(MilatroCall milatroCall) {
        return milatroCall.localView;
    }

    public static SurfaceViewRenderer remoteViewOf(MilatroCall milatroCall) {
        return milatroCall.remoteView;
    }

    public static long startTimeOf(MilatroCall milatroCall) {
        return milatroCall.startTime;
    }

    public static boolean holdStateOf(MilatroCall milatroCall) {
        return milatroCall.holdState;
    }

    public static int ticksOf(MilatroCall milatroCall) {
        return milatroCall.ticks;
    }

    /**
     * Increments the tick counter and returns its previous value.
     */
    public static int incrementTicks(MilatroCall milatroCall) {
        return milatroCall.ticks++;
    }

    public static JSONArray statsArrayOf(MilatroCall milatroCall) {
        return milatroCall.statsArray;
    }

    public static MilatroCallListener callListenerOf(MilatroCall milatroCall) {
        return milatroCall.callListener;
    }

    public static boolean muteOf(MilatroCall milatroCall) {
        return milatroCall.mute;
    }

    public static WebRtcSession mediaSessionOf(MilatroCall milatroCall) {
        return milatroCall.mediaSession;
    }

    public static Context contextOf(MilatroCall milatroCall) {
        return milatroCall.context;
    }

    public static boolean videoCallOf(MilatroCall milatroCall) {
        return milatroCall.videoCall;
    }

    /**
     * Answer the call.
     */
    public void answer() {
        // Runs AnswerCallTask on the client's executor, so client must already be set; the answer
        // happens asynchronously after this returns.
        client.getExecutor().execute(new AnswerCallTask(this));
    }

    /**
     * Enable or disable video in an active call.
     *
     * @param enabled Set true to enable video, false to disable video.
     */
    public void enableVideo(boolean enabled) {
        // If a video track exists it is only enabled or disabled, with no renegotiation. With no
        // track, enabling asks the session to reconfigure media. Disabling with no track, or any
        // call with no session, does nothing.
        if (mediaSession != null) {
            if (mediaSession.videoTrack != null) {
                mediaSession.videoTrack.setEnabled(enabled);
            } else if (enabled) {
                mediaSession
                        .reconfigureMedia(enabled, true);
            }
        }
    }

    /**
     * Return call ID of the call.
     *
     * @return
     */
    public String getCallId() {
        return callId;
    }

    /**
     * Return call status of the call.
     *
     * @return
     */
    public int getCallStatus() {
        return callStatus;
    }

    /**
     * Return `callCustomDataFromYourServer` field of the call.
     *
     * @return
     */
    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    /**
     * Return `custom id` field of the call.
     *
     * @return
     */
    public String getCustomId() {
        return customId;
    }

    /**
     * Return user ID of the caller.
     *
     * @return
     */
    public String getFrom() {
        return from;
    }

    /**
     * Return alias of the caller.
     *
     * @return
     */
    public String getFromAlias() {
        return fromAlias;
    }

    /**
     * Return UI local view. Can add view subview to display.
     *
     * @return
     */
    public SurfaceViewRenderer getLocalView() {
        // Created lazily from the stored context; later calls return the same renderer until
        // release releases it and sets it to null.
        if (localView == null)
            localView = new SurfaceViewRenderer(context);
        return localView;
    }

    /**
     * Return UI remote view. Can add view subview to display.
     *
     * @return
     */
    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null)
            remoteView = new SurfaceViewRenderer(context);
        return remoteView;
    }

    /**
     * A value indicating the state of the signaling.
     *
     * @return
     */
    public SignalingState getState() {
        return signalingState;
    }

    /**
     * Returns the real-time statistics of call or session.
     *
     * @param listener
     */
    public void getStats(CallStatsListener listener) {
        // With no media session the listener is never called, so callers get no stats and no
        // error.
        if (mediaSession != null) {
            mediaSession.getStats(listener);
        }
    }

    /**
     * Return user ID of the callee.
     *
     * @return
     */
    public String getTo() {
        return to;
    }

    /**
     * Return alias of the callee.
     *
     * @return
     */
    public String getToAlias() {
        return toAlias;
    }

    /**
     * Hangup the call.
     */
    public void hangup() {
        // CallTeardownTask runs on the client's executor, so the teardown finishes after this
        // method has returned.
        client.getExecutor().execute(new CallTeardownTask(this));
    }

    /**
     * Pause an established call.
     *
     * @param statusListener
     */
    public void hold(StatusListener statusListener) {
        // Checks run in order: missing client throws; a video call reports error -1; an unanswered
        // call reports -2. Only a voice call with status 200 or 1000 sends the hold request.
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (videoCall) {
            MilatroError error = new MilatroError(-1, "Only can hold a voice call.");
            statusListener.onError(error);
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            MilatroError error = new MilatroError(-2, "Call not answered.");
            statusListener.onError(error);
            return;
        }
        int requestId;
        // The counter is pre-incremented under the shared lock, so concurrent requests from any
        // call get distinct ids; with the counter at 7 this request gets 8.
        synchronized (CallCounter.lock) {
            requestId = ++CallCounter.counter;
        }
        // The listener is stored before the request is sent so that a reply carrying this id can
        // find it.
        CallCounter.listeners.put(requestId, statusListener);
        CallSignaling.sendHold(client, requestId, callId, true);
        holdState = true;
    }

    /**
     * Prepare an incoming call to be answered.
     *
     * @param context
     * @param client
     */
    public void initAnswer(Context context, MilatroClient client) {
        // The task is scheduled on this call's own client executor, while the client and context
        // arguments are passed to InitCallTask; this.client must therefore already be non-null.
        this.client.getExecutor().execute(new InitCallTask(this, client, context));
    }

    /**
     * Return whether this call to phone or not.
     *
     * @return
     */
    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    /**
     * Return a boolean indicating mute mode or not
     *
     * @return
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Return whether this call from phone or not.
     *
     * @return
     */
    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    /**
     * Return a boolean indicating speaker phone mode or not.
     *
     * @return
     */
    public boolean isSpeakerPhoneOn() {
        // Reads the speakerphone state straight from the router's AudioManager, so it reflects the
        // device setting rather than a field of this call.
        return audioRouter != null && audioRouter.audioManager.isSpeakerphoneOn();
    }

    /**
     * Return whether this call is video call or not.
     *
     * @return
     */
    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Begin a call session.
     */
    public void makeCall() {
        // StartCallTask runs on the client's executor; this call's setup must be complete before
        // the task reads it.
        client.getExecutor().execute(new StartCallTask(this));
    }

    /**
     * Mute or unmute the call.
     *
     * @param mute
     */
    public void mute(boolean mute) {
        // The flag is stored even when no media session exists, but it is pushed to a session only
        // when one is present at the time of this call.
        this.mute = mute;
        if (mediaSession != null) {
            mediaSession.setMuted(this.mute);
        }
    }

    /**
     * Reject an incoming call.
     */
    public void reject() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        // Sends the reject with code 486, the SIP Busy Here response. Local state, timers and map
        // entries are left unchanged; release does that cleanup.
        CallSignaling.sendReject(this.client, this.callId, 486);
    }

    /**
     * @param mirror
     */
    public void renderLocalView(boolean mirror) {
        // The mirror argument only sets the view's z-order overlay; the local picture is always
        // mirrored. The view is released and re-initialized each time, and only the first video
        // track feeds it. Nothing happens without a stream or video track.
        if (localStream != null) {
            if (localStream.videoTracks != null
                    && localStream.videoTracks.size() > 0) {
                SurfaceViewRenderer view = getLocalView();

                view.release();
                view.init(eglContext, null);

                view.setMirror(true);
                view.setZOrderMediaOverlay(mirror);
                localStream.videoTracks.get(0).addSink(view);
            }

        }
    }

    /**
     * Render remote view. Can add sub screenRect to render.
     *
     * @param mirror
     */
    public void renderRemoteView(boolean mirror) {
        // Same steps as the local version, but the remote picture is never mirrored; mirror again
        // only controls the z-order overlay.
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null
                    && remoteStream.videoTracks.size() > 0) {
                SurfaceViewRenderer view = getRemoteView();
                view.release();
                view.init(eglContext, null);
                view.setMirror(false);
                view.setZOrderMediaOverlay(mirror);
                remoteStream.videoTracks.get(0).addSink(view);
            }

        }
    }

    /**
     * Send custom call signaling data in a call.
     *
     * @param data
     */
    public void sendCallInfo(JSONObject data) {
        // Passes the data and callId straight to CallSignaling, with no client or status check.
        CallSignaling.sendCallInfo(client, data, callId);
    }

    /**
     * Send DTMF to a phone number.
     *
     * @param dtmf
     * @param statusListener
     */
    public void sendDTMF(String dtmf, StatusListener statusListener) {
        // Unlike hold and transfer, this does not check callStatus. The request carries requestId,
        // callId and the digits string, and is sent only when the client currently has a
        // connection.
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = ++CallCounter.counter;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallRequest request = new CallRequest(CommandType.CALL_DTMF);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("digits", dtmf);
        if (client.getConnection() != null) {
            client.getConnection().send(request);
        }
    }

    /**
     * Set call event listener for the call.
     *
     * @param listener
     */
    public void setCallListener(MilatroCallListener listener) {
        // The listener is set by a task on the executor, so events arriving before it runs go to
        // the earlier listener; assignCallListener sets the field at once instead.
        client.getExecutor().execute(new SetCallListenerTask(this, listener));
    }

    /**
     * Personalized information of your choice that can be stored and retrieved with the later callback or push notification.
     *
     * @param custom
     */
    public void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * Set custom ID of the call.
     *
     * @param id
     */
    public void setCustomId(String id) {
        this.customId = id;
    }

    /**
     * Set quality of the call.
     *
     * @param quality
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Open or close speaker phone during a call.
     *
     * @param on Set true to open speaker phone, false to close speaker phone.
     */
    public void setSpeakerphoneOn(boolean on) {
        // Does nothing when no router is set, for example after any call's release has cleared the
        // shared router.
        if (audioRouter != null) {
            audioRouter.setSpeakerphoneOn(on);
        }
    }

    /**
     * Set whether this call is video call or not.
     *
     * @param videoCall
     */
    public void setVideoCall(boolean videoCall) {
        // This flag drives hold and unHold refusing with -1, and restartIce choosing
        // OfferToReceiveVideo.
        this.videoCall = videoCall;
    }

    /**
     * Switch camera during a call.
     *
     * @param handler
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        // Does nothing without a media session; the handler is passed through to the session
        // unchanged.
        if (mediaSession != null) {
            mediaSession.switchCamera(handler);
        }
    }

    /**
     * Transfer the call to a phone number.
     *
     * @param from
     * @param to
     * @param statusListener
     */
    public void transferToPhone(String from, String to,
                                final StatusListener statusListener) {
        // Unlike hold, this has no video-call check. Both parties are sent as "external" objects
        // whose number and alias equal the given string, e.g. "+100" becomes number "+100", alias
        // "+100".
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (callStatus != 200 && callStatus != 1000) {
            MilatroError error = new MilatroError(-2, "Call not answered.");
            statusListener.onError(error);
            return;
        }
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = ++CallCounter.counter;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallRequest request = new CallRequest(CommandType.TRANSFER_CALL);
        request.put("requestId", requestId);
        request.put("callId", callId);
        JSONObject fromObject = new JSONObject();
        try {
            fromObject.put("number", from);
            fromObject.put("type", "external");
            fromObject.put("alias", from);
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the partly filled object is still
            // attached, so the request goes out anyway.
            e.printStackTrace();
        }
        request.put("from", fromObject);
        JSONObject toObject = new JSONObject();
        try {
            toObject.put("number", to);
            toObject.put("type", "external");
            toObject.put("alias", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("to", toObject);
        if (client.getConnection() != null) {
            client.getConnection().send(request);
        }
    }

    /**
     * Transfer the call to a user ID.
     *
     * @param to
     * @param statusListener
     */
    public void transferToUserId(String to, final StatusListener statusListener) {
        // Sends only a "to" object, typed "internal", with number and alias both set to the user
        // ID; no "from" object is sent.
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (callStatus != 200 && callStatus != 1000) {
            MilatroError error = new MilatroError(-2, "Call not answered.");
            statusListener.onError(error);
            return;
        }
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = ++CallCounter.counter;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallRequest request = new CallRequest(CommandType.TRANSFER_CALL);
        request.put("requestId", requestId);
        request.put("callId", callId);
        JSONObject toObject = new JSONObject();
        try {
            toObject.put("number", to);
            toObject.put("type", "internal");
            toObject.put("alias", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("to", toObject);
        if (client.getConnection() != null) {
            client.getConnection().send(request);
        }
    }

    /**
     * Resume a hold call and continue the call.
     *
     * @param statusListener
     */
    public void unHold(StatusListener statusListener) {
        // Same checks and request-id steps as hold, but sends false and clears holdState without
        // waiting for the reply.
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (videoCall) {
            MilatroError error = new MilatroError(-1, "Only can unhold a voice call.");
            statusListener.onError(error);
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            MilatroError error = new MilatroError(-2, "Call not answered.");
            statusListener.onError(error);
            return;
        }
        int requestId;
        synchronized (CallCounter.lock) {
            requestId = ++CallCounter.counter;
        }
        CallCounter.listeners.put(requestId, statusListener);
        CallSignaling.sendHold(client, requestId, callId, false);
        holdState = false;
    }

    /**
     * The assign helpers set the field and return the same value, so they can be used inside
     * expressions.
     */
    public static SignalingState assignSignalingState(MilatroCall milatroCall, SignalingState signalingState) {
        milatroCall.signalingState = signalingState;
        return signalingState;
    }

    public static TimerTask assignStatusTimerTask(MilatroCall milatroCall, TimerTask timerTask) {
        milatroCall.statusTimerTask = timerTask;
        return timerTask;
    }

    public static int assignSipStatusCode(MilatroCall milatroCall, int statusCode) {
        milatroCall.sipStatusCode = statusCode;
        return statusCode;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public Context getContext() {
        return this.context;
    }

    public String getCustom() {
        return custom;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public int getQuality() {
        return quality;
    }

    public int getSipStatusCode() {
        return sipStatusCode;
    }

    public boolean isRemoteAnswered() {
        return remoteAnswered;
    }

    public boolean isLocalMediaEnabled() {
        return localMediaEnabled;
    }

    public boolean isVideoUpgradePending() {
        return videoUpgradePending;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean isCallEnded() {
        return callEnded;
    }

    /**
     * Creates a new offer with ICE restart on the current media session.
     */
    public void restartIce() {
        // Does nothing without a media session. Offer constraints are built only when absent:
        // audio receive is always true, and video receive follows the session's call being a video
        // call. IceRestart true is then added on every call, the two flags are cleared, and a new
        // offer is created with an OfferSdpObserver marked true.
        if (mediaSession != null) {

            if (mediaSession.offerConstraints == null) {
                mediaSession.offerConstraints = new MediaConstraints();
                ConstraintUtil.addConstraint("OfferToReceiveAudio", "true",mediaSession.offerConstraints.mandatory);
                if (mediaSession.call.isVideoCall()) {

                    ConstraintUtil.addConstraint("OfferToReceiveVideo", "true",
                            mediaSession.offerConstraints.mandatory);
                } else {
                    ConstraintUtil.addConstraint("OfferToReceiveVideo", "false",
                            mediaSession.offerConstraints.mandatory);

                }
            }
            ConstraintUtil.addConstraint("IceRestart", "true",
                    mediaSession.offerConstraints.mandatory);
            mediaSession.call.setCallEnded(false);
            mediaSession.call.setReconnecting(false);
            OfferSdpObserver options = new OfferSdpObserver(true, mediaSession.call);
            mediaSession.peerConnection.createOffer(options, mediaSession.offerConstraints);
        }
    }

    public void startStatsTimer() {
        // Resetting the array first means stats from an earlier run are dropped; the task runs at
        // once, then every 3000 ms.
        statsArray = new JSONArray();
        statsTimer = new Timer();
        statsTimerTask = new JsonStatsTimerTask(this);
        statsTimer.schedule(statsTimerTask, 0, 3000);
    }

    /**
     * Stores the collected stats locally and sends them in chunks.
     */
    public void saveAndSendStats() {
        // Returns early when there is nothing to send or no callId to key it by; release relies on
        // callId still being set when it calls this.
        if (statsArray == null || statsArray.length() == 0 || callId == null) {
            return;
        }
        // The stored "stats" value is a JSON array of {callId: statsArray} objects; this call's
        // object is appended to it, or a new array is started when the stored value is empty or
        // missing.
        String stored = LocalStorage.getInstance(context).get("stats");
        try {
            JSONObject statsObj = new JSONObject();
            statsObj.put(callId, statsArray);
            JSONArray statsSaveArray;
            if (stored != null && stored.length() > 0) {
                statsSaveArray = new JSONArray(stored);
                statsSaveArray.put(statsObj);
            } else {
                statsSaveArray = new JSONArray();
                statsSaveArray.put(statsObj);
            }
            // The local copy is written before any upload, so it is kept even if the sending below
            // fails.
            LocalStorage.getInstance(context).put("stats", statsSaveArray.toString());

            // Up to 60 entries go in a single request.
            if (statsArray.length() <= 60) {
                CallSignaling.sendStats(context,client.getToken(), callId, client.getUserId(),
                        statsArray);
            } else {
                // Larger arrays are split in the loop. With 150 entries, i=0 never flushes because
                // i must be above 0, so sends happen at i=60 (entries 0–60, 61 items), i=120
                // (61–120, 60 items) and i=149 (121–149, 29 items).
                JSONArray sendArray = new JSONArray();
                for (int i = 0; i < statsArray.length(); i++) {
                    sendArray.put(statsArray.getJSONObject(i));
                    if ((i > 0 && i % 60 == 0) || i == statsArray.length() - 1) {
                        CallSignaling.sendStats(context,client.getToken(), callId,
                                client.getUserId(), sendArray);
                        sendArray = new JSONArray();
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure of the stored string lands here, and in that case nothing is stored
            // or sent.
            e.printStackTrace();
        }

    }

    public static MilatroClient assignClient(MilatroCall milatroCall, MilatroClient milatroClient) {
        milatroCall.client = milatroClient;
        return milatroClient;
    }

    public static Timer assignStatusTimer(MilatroCall milatroCall, Timer timer) {
        milatroCall.statusTimer = timer;
        return timer;
    }

    public void setAppToPhoneCall(boolean appToPhoneCall) {
        this.appToPhoneCall = appToPhoneCall;
    }

    public void setLocalMediaEnabled(boolean localMediaEnabled) {
        this.localMediaEnabled = localMediaEnabled;
    }

    public void setVideoUpgradePending(boolean videoUpgradePending) {
        this.videoUpgradePending = videoUpgradePending;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public void setPhoneToAppCall(boolean phoneToAppCall) {
        this.phoneToAppCall = phoneToAppCall;
    }

    public void setCallEnded(boolean callEnded) {
        this.callEnded = callEnded;
    }

    public static TimerTask assignStatsTimerTask(MilatroCall milatroCall, TimerTask timerTask) {
        milatroCall.statsTimerTask = timerTask;
        return timerTask;
    }

    public static SurfaceViewRenderer assignRemoteView(MilatroCall milatroCall, SurfaceViewRenderer surfaceViewRenderer) {
        milatroCall.remoteView = surfaceViewRenderer;
        return surfaceViewRenderer;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public MilatroClient getClient() {
        return this.client;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public static Timer assignStatsTimer(MilatroCall milatroCall, Timer timer) {
        milatroCall.statsTimer = timer;
        return timer;
    }

    public static int assignTicks(MilatroCall milatroCall, int ticks) {
        milatroCall.ticks = ticks;
        return ticks;
    }

    public MilatroCallListener getCallListener() {
        return this.callListener;
    }

    public static int assignCallStatus(MilatroCall milatroCall, int callStatus) {
        milatroCall.callStatus = callStatus;
        return callStatus;
    }

    public WebRtcSession getMediaSession() {
        return this.mediaSession;
    }

    public static SurfaceViewRenderer assignLocalView(MilatroCall milatroCall, SurfaceViewRenderer surfaceViewRenderer) {
        milatroCall.localView = surfaceViewRenderer;
        return surfaceViewRenderer;
    }

    public void setRemoteStream(MediaStream mediaStream) {
        this.remoteStream = mediaStream;
    }

    public static long assignStartTime(MilatroCall milatroCall, long startTime) {
        milatroCall.startTime = startTime;
        return startTime;
    }

    public void setRemoteAnswered(boolean remoteAnswered) {
        this.remoteAnswered = remoteAnswered;
    }

    /**
     * Render local view with the given scaling type.
     *
     * @param mirror
     * @param scalingType
     */
    public void renderLocalView(boolean mirror, ScalingType scalingType) {
        if (localStream != null) {
            if (localStream.videoTracks != null
                    && localStream.videoTracks.size() > 0) {
                SurfaceViewRenderer view = getLocalView();
                view.release();
                view.init(eglContext, null);
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
                view.setMirror(true);
                view.setZOrderMediaOverlay(mirror);
                view.setEnableHardwareScaler(true);
                localStream.videoTracks.get(0).addSink(view);
            }

        }
    }

    /**
     * Render remote view with the given scaling type.
     *
     * @param mirror
     * @param scalingType
     */
    public void renderRemoteView(boolean mirror, ScalingType scalingType) {
        if (remoteStream != null) {
            if (remoteStream.videoTracks != null
                    && remoteStream.videoTracks.size() > 0) {
                SurfaceViewRenderer view = getRemoteView();
                view.release();
                view.init(eglContext, null);
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
                view.setMirror(false);
                view.setZOrderMediaOverlay(mirror);
                view.setEnableHardwareScaler(true);
                remoteStream.videoTracks.get(0).addSink(view);
            }

        }
    }

    public static MilatroCallListener assignCallListener(MilatroCall milatroCall, MilatroCallListener listener) {
        milatroCall.callListener = listener;
        return listener;
    }

    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public static MediaStream assignRemoteStream(MilatroCall milatroCall, MediaStream mediaStream) {
        milatroCall.remoteStream = mediaStream;
        return mediaStream;
    }

    public static WebRtcSession assignMediaSession(MilatroCall milatroCall, WebRtcSession session) {
        milatroCall.mediaSession = session;
        return session;
    }

    public static Context assignContext(MilatroCall milatroCall, Context context) {
        milatroCall.context = context;
        return context;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public void setMediaSession(WebRtcSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public void setEglContext(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    public void setSignalingState(SignalingState signalingState) {
        this.signalingState = signalingState;
    }

    /**
     * Stops timers, unregisters the call from the client and releases media, views and audio routing.
     *
     * @param removeFromClient whether the call is also removed from the client's call map
     */
    public void release(boolean removeFromClient) {
        // The status timer is stopped before the client check, so even when a missing client makes
        // this throw, that timer is already cancelled; the stats timers and everything after stay
        // untouched.
        if (statusTimerTask != null) {
            statusTimerTask.cancel();
            statusTimerTask = null;
        }
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (statsTimerTask != null) {
            statsTimerTask.cancel();
            statsTimerTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        // The pending SDP and candidate key is callId followed by sessionId, e.g. "c1" plus "s9"
        // gives "c1s9". The call always leaves the active-calls map, and leaves the calls map only
        // when removeFromClient is true.
        if (callId != null) {
            if (sessionId != null && sessionId.length() > 0) {
                String key = callId + sessionId;
                client.getPendingSdps().remove(key);
                client.getPendingCandidates().remove(key);
            }
            client.getActiveCalls().remove(callId);
            if (removeFromClient) {
                client.getCalls().remove(callId);
            }
        }
        if (mediaSession != null) {
            // The shared active-call count drops once per released session, and the session is
            // told whether this was the last active call (count reaching 0).
            CallCounter.activeCalls--;
            mediaSession.release(CallCounter.activeCalls == 0);
            mediaSession = null;
        }
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        // audioRouter is static, so releasing any one call releases the routing shared by all
        // calls.
        AudioRouteController router = MilatroCall.audioRouter;
        if (router != null) {
            router.release();
            MilatroCall.audioRouter = null;
        }
        // Runs last, after the timers are cancelled; callId is still set, so the early return on a
        // null callId does not trigger here.
        saveAndSendStats();
    }

    /**
     * Fires at once and then every 1000 ms until release cancels it.
     */
    public void startStatusTimer() {
        statusTimer = new Timer();
        statusTimerTask = new StatsTimerTask(this);
        statusTimer.schedule(statusTimerTask, 0, 1000);
    }

    public void handleInfo(JSONObject data) {
    }

    /**
     * Each constant carries a short code, 0 for CONNECTED and 1 for DISCONNECTED, read through
     * getValue.
     */
    public enum MediaState {
        /**
         * Media connected.
         */
        CONNECTED(0),
        /**
         * Media disconnected.
         */
        DISCONNECTED(1);

        public final short value;

        MediaState(int i) {
            this.value = (short) i;
        }

        public short getValue() {
            return value;
        }

    }

    /**
     * Codes run 0 to 4 in declaration order and are stored as short; getValue returns them.
     */
    public enum SignalingState {
        /**
         * The caller is initiating a call; the call is being established.
         */
        CALLING(0),
        /**
         * There is an incoming call to the callee.
         */
        RINGING(1),
        /**
         * The callee has answered the call.
         */
        ANSWERED(2),
        /**
         * There is an incoming call to the callee but the callee is busy.
         */
        BUSY(3),
        /**
         * The call has ended.
         */
        ENDED(4);

        public final short value;

        SignalingState(int i) {
            this.value = (short) i;
        }

        public short getValue() {
            return value;
        }

    }

    /**
     * The scaling render overloads map each constant one to one onto RendererCommon.ScalingType.
     */
    public enum ScalingType {

        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED;

    }

    /**
     * Plain holder for per-call counters; the byte and packet counts are int while the time stamp
     * is long.
     */
    public static class MilatroCallStats {
        public int callBytesReceived;
        public int callPacketsLost;
        public int callPacketsReceived;
        public long timeStamp;
    }

    /**
     * Callbacks for a call's events; the listener is stored in callListener through
     * setCallListener's task or through assignCallListener.
     */
    public interface MilatroCallListener {
        /**
         * The delegate will be notified when a user re-invites you to the call or update the call info.
         *
         * @param milatroCall
         * @param jsonObject   Some custom information sent from your server to user.
         */
        void onCallInfo(MilatroCall milatroCall, JSONObject jsonObject);

        /**
         * The delegate will be notified when there is an error occur on the call.
         *
         * @param milatroCall
         * @param code
         * @param message
         */
        void onError(MilatroCall milatroCall, int code, String message);

        /**
         * The delegate will be notified when the call has been handled on another device.
         *
         * @param milatroCall
         * @param state
         * @param from
         */
        void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState state, String from);

        /**
         * Named for the local stream; when and with what state it is invoked is decided by code
         * outside this class.
         */
        void onLocalStream(MilatroCall milatroCall);

        /**
         * @param call
         * @param state
         */
        void onMediaStateChange(MilatroCall call, MediaState state);

        /**
         * Named for the remote stream; once it is available, renderRemoteView can attach its first
         * video track.
         */
        void onRemoteStream(MilatroCall milatroCall);

        /**
         * @param milatroCall
         * @param sipResponseCode
         * @param sipResponseMessage
         * @param signalingState
         * @param reason
         */
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState, String reason, int sipResponseCode, String sipResponseMessage);
    }

    /**
     * Passed through getStats to the media session, which delivers the stats through this
     * callback.
     */
    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }
}
