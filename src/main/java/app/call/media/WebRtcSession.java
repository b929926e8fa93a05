/*
 * Builds and drives one call's WebRTC peer connection. startCall must run first: it fills the
 * shared statics if they are empty, builds a local stream with audio and optional video, creates
 * the peer connection from the ICE servers, and then either sends an offer or applies a parked
 * remote offer. Remote SDP enters through setRemoteSdpFromJson into applyRemoteSdp, and candidates
 * enter through addIceCandidateFromJson; both need that peer connection. Mute and stats requests
 * are posted to the static executor as TrackToggleTask and GetStatsTask. reconfigureMedia swaps
 * the local stream on a live connection, and release tears down the connection and, when asked,
 * the statics.
 */
package app.call.media;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Media for one call: peer connection, local stream and tracks. Executor, factory, EGL, capturer
 * and sources are static, so every session shares them: the first session makes them, later ones
 * reuse them, and the release of the last live session disposes them.
 */
public class WebRtcSession
{
    /**
     * Static, so each new session's constructor replaces it with its own client's executor;
     * setMuted and getStats post their work here.
     */
    public static ScheduledExecutorService executor;
    /**
     * The EGL base feeds the encoder and decoder factories and the capture texture helper; it is
     * made on the first startCall after the statics are empty and is released in release(true).
     */
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    public static PeerConnectionFactory peerFactory;
    public static VideoCapturer videoCapturer;
    public static VideoSource videoSource;
    public static AudioSource audioSource;
    public MilatroCall call;
    /**
     * Created in startCall and disposed and nulled by release; applyRemoteSdp,
     * addIceCandidateFromJson and reconfigureMedia need it non-null.
     */
    public PeerConnection peerConnection;
    /**
     * Replaced by a new stream on each reconfigureMedia.
     */
    public MediaStream localStream;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public MediaConstraints offerConstraints;
    /**
     * Holds the description after SetLocalDescTask's direction rewrite, not the raw one from
     * createOffer.
     */
    public SessionDescription localDescription;
    /**
     * True from startCall until the next release, so release acts once per start.
     */
    public boolean started = false;
    /**
     * Overwritten by the constructor argument; each entry becomes one PeerConnection.IceServer in
     * startCall.
     */
    public LinkedList<IceServerConfig> iceServers = new LinkedList<>();
    public Context context;
    public WebRtcListener listener = null;
    public boolean mediaReady = false;
    /**
     * Made together with the first capturer and disposed only in release(true).
     */
    public static SurfaceTextureHelper surfaceHelper;

    /**
     * Creates an instance of WebRtcSession.
     *
     * @param call    - The object starting this call.
     * @param servers -  Server configurations for traversing firewalls.
     * @param l       - User provided code to receive notifications on session
     */
    public WebRtcSession(MilatroCall call, LinkedList<IceServerConfig> servers, WebRtcListener l)
    {
        this.call = call;
        context = this.call.getContext();
        listener = l;
        iceServers = servers;

        // Assigning the static here means the most recently constructed session decides the
        // executor for all sessions.
        executor = this.call.getClient().getExecutor();
    }

    public final void applyRemoteSdp(MilatroCall call, SessionDescriptionMessage sessionDescriptionMessage)
    {
        // Message types map one to one, and any other type is treated as an offer.
        boolean isOffer = true;
        SessionDescription.Type sdpType;
        if (sessionDescriptionMessage.type == SessionDescriptionMessage.SdpType.OFFER) {
            sdpType = SessionDescription.Type.OFFER;
            isOffer = true;
        } else if (sessionDescriptionMessage.type == SessionDescriptionMessage.SdpType.PRANSWER) {
            sdpType = SessionDescription.Type.PRANSWER;
            isOffer = false;
        } else if (sessionDescriptionMessage.type == SessionDescriptionMessage.SdpType.ANSWER) {
            sdpType = SessionDescription.Type.ANSWER;
            isOffer = false;
        } else {
            sdpType = SessionDescription.Type.OFFER;
            isOffer = true;
        }
        // false marks the context as remote, as SetLocalDescTask passes true for its local
        // description.
        CallContext c = new CallContext(false, isOffer, call);
        SessionDescription sdp = new SessionDescription(sdpType, sessionDescriptionMessage.sdp);
        peerConnection.setRemoteDescription(c, sdp);
    }

    /**
     * Starts the local media session for the call.
     *
     * @param isInitiator - true 时创建并发送提议，false 时使用已收到的提议
     */
    public void startCall(boolean isInitiator)
    {
        // Set first, so a later release still runs even if a step below throws; release copes with
        // a null peerConnection.
        started = true;
        boolean hasVideo = call.isVideoCall();
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();

        // Factory, EGL context and audio source are created by the first session and stored in the
        // statics; later sessions reuse them.
        if (peerFactory == null) {
            // Runs only while peerFactory is null, so after release(true) clears the statics, the
            // next call initializes the library again.
            PeerConnectionFactory.initialize(initializationOptions);
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
            DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
            DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglContext);
            peerFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .setVideoDecoderFactory(videoDecoderFactory)
                    .createPeerConnectionFactory();
            // These constraints shape the shared audio source, so they are fixed by whichever
            // session creates it.
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
            audioSource = peerFactory.createAudioSource(audioConstraints);
        }

        // The ids carry the current milliseconds so that streams and tracks from sessions started
        // at different times do not share ids.
        localStream = peerFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());

        audioTrack = peerFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);

        localStream.addTrack(audioTrack);
        // The capturer, its texture helper and video source are shared too: the first video session
        // starts them. Without a camera the call goes on with audio alone.
        if (hasVideo && videoCapturer == null) {
            videoCapturer = createVideoCapturer();
            if (videoCapturer != null) {
                // The texture helper's thread uses the shared EGL context, which therefore must
                // exist before video starts.
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
                videoSource = peerFactory.createVideoSource(videoCapturer.isScreencast());

                // The capture size follows getQuality: 0 gives 800x480, 1 gives 1280x720 and 2
                // gives 1920x1080, always at 30 fps; any other value, e.g. 5, keeps 800x480.
                int w = 800;
                int h = 480;
                int fps = 30;

                int qual = call.getQuality();
                if (qual == 0) {
                    // 480p
                    w = 800;
                    h = 480;
                } else if (qual == 1) {
                    // 720p
                    w = 1280;
                    h = 720;
                } else if (qual == 2) {
                    // 1080p
                    w = 1920;
                    h = 1080;
                }
                // initialize must precede startCapture, so that frames go through the helper into
                // the video source.
                videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
                videoCapturer.startCapture(w, h, fps);
            }
        }
        // This is a separate check so that a later video session reuses an already running
        // capturer and only adds its own track to it.
        if (hasVideo && videoCapturer != null) {
            videoTrack = peerFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);

            localStream.addTrack(videoTrack);

            call.setEglContext(eglContext);
        }

        // The stream reaches the call and its listener before the peer connection exists.
        call.setLocalStream(localStream);
        MilatroCall.MilatroCallListener callListener = call.getCallListener();
        if (callListener != null) {
            callListener.onLocalStream(call);
        }

        OfferSdpObserver offerObserver = new OfferSdpObserver(true, call);
        PeerObserver peerObserver = new PeerObserver(call);
        LinkedList<PeerConnection.IceServer> peerServers = new LinkedList<>();
        // Each IceServerConfig becomes one IceServer with its url, username and password; an empty
        // list gives a configuration with no servers.
        for (IceServerConfig server : iceServers) {
            PeerConnection.IceServer ps = new PeerConnection.IceServer(server.url, server.username, server.password);
            peerServers.add(ps);
        }

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(peerServers);
        // App-to-phone calls use MAXCOMPAT bundling and all others use BALANCED; RTCP mux is
        // required, candidates keep being gathered after the first round, and TCP candidates are
        // disabled.
        if (call.isAppToPhoneCall()) {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        }
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;


        // peerObserver receives this connection's ICE, stream and state events for the call.
        peerConnection = peerFactory.createPeerConnection(configuration, peerObserver);
        call.setRinging(true);
        // The stream is added before createOffer so the offer describes the local audio and, if
        // present, video tracks.
        peerConnection.addStream(localStream);
        //If this is the caller, send the offer
        if (isInitiator) {
            // Audio reception is always requested, while video reception follows hasVideo.
            offerConstraints = new MediaConstraints();
            offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (hasVideo) {
                offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }
            peerConnection.createOffer(offerObserver, offerConstraints);
        } else {
            // An offer that arrived before this session existed is parked in client.getPendingSdps()
            // under callId + getSessionId(). It is applied here and removed even if its JSON is
            // malformed, so it is used at most once.
            if (!call.isPhoneToAppCall()) {
                // Phone-to-app calls skip the lookup, as do sessions without a client, and a
                // missing entry leaves the connection without a remote description here.
                MilatroClient client = call.getClient();
                if (client != null) {
                    String id = call.getCallId() + call.getSessionId();
                    PendingSignal pendingSignal = (PendingSignal) client.getPendingSdps().get(id);
                    if (pendingSignal != null) {
                        try {
                            JSONObject object = new JSONObject(pendingSignal.sdp);
                            setRemoteSdpFromJson(call, object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        client.getPendingSdps().remove(id);
                    }
                }
            }
        }
    }

    /**
     * Disconnects or releases the current media session.
     *
     * @param dispose - Used for the release of all statics
     */
    public void release(boolean dispose)
    {
        // Acts once per start; repeat calls do nothing. dispose=false frees only the peer
        // connection and keeps the shared statics for the sessions still live.
        if (!started) return;
        started = false;
        // The connection is disposed on every release, but the statics only when dispose is true.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // Dependents go first: the capturer is stopped before the helper and source it feeds, the
        // factory after the sources it made, and EGL last because the factories and the helper
        // were built on its context.
        if (dispose) {
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupt while stopping the capture throws out of release, leaving the
                    // capturer, helper, source, factory and EGL undisposed.
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceHelper != null) {
                surfaceHelper.dispose();
                surfaceHelper = null;
            }

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (peerFactory != null) {
                peerFactory.dispose();
                peerFactory = null;
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
            // The context belongs to eglBase, so it is only cleared and not released on its own.
            eglContext = null;
        }
    }

    /**
     * Mutes/Unmutes the audio track for this session.
     *
     * @param enable flag to enable or disable the mute
     */
    public void setMuted(boolean enable)
    {
        // The call is asynchronous: the track changes later on the executor, and true mutes by
        // disabling it.
        executor.execute(new TrackToggleTask(this, enable));
    }

    /**
     * Creates a new Video Capturer
     *
     * @return the videocapturer
     */
    public final VideoCapturer createVideoCapturer()
    {
        // Camera2 is used when the device supports it; otherwise Camera1 is used, and in both
        // cases findCapturer picks the device.
        boolean isCamera2Supported = Camera2Enumerator.isSupported(context.getApplicationContext());
        CameraEnumerator enumerator;
        if (isCamera2Supported) {
            enumerator = new Camera2Enumerator(context.getApplicationContext());
            return findCapturer(enumerator);
        } else {
            enumerator = new Camera1Enumerator(true);
            return findCapturer(enumerator);
        }
    }

    /**
     * Obtains a new video capturer, preferring a front facing camera
     *
     * @param enumerator the camera enumerator
     * @return the camera video capturer
     */
    public final VideoCapturer findCapturer(CameraEnumerator enumerator)
    {
        // Two passes: first front-facing cameras, then the rest; a null from createCapturer moves
        // on to the next name. For example, names [back0, front1] give front1. No cameras give
        // null, which startCall turns into an audio-only call.
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        for (String name : names) {
            if (!enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * Switches the camera being used for the media session.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler)
    {
        // The capturer is static, so switching affects every live video session that shares it.
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(handler);
        }
    }

    public void setRemoteSdpFromJson(MilatroCall call, JSONObject object)
    {
        try {
            // The type is matched case-insensitively against "0"/"offer", "1"/"pranswer" and
            // "2"/"answer"; for example, "ANSWER" gives ANSWER and "rollback" stays OFFER.
            String type = object.getString("type");

            String sdp = object.getString("sdp");

            SessionDescriptionMessage.SdpType sdpType = SessionDescriptionMessage.SdpType.OFFER;
            if (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("offer")) {
                sdpType = SessionDescriptionMessage.SdpType.OFFER;
            } else if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("pranswer")) {
                sdpType = SessionDescriptionMessage.SdpType.PRANSWER;
            } else if (type.equalsIgnoreCase("2") || type.equalsIgnoreCase("answer")) {
                sdpType = SessionDescriptionMessage.SdpType.ANSWER;
            }

            SessionDescriptionMessage sdpMessage = new SessionDescriptionMessage(sdpType, sdp);
            applyRemoteSdp(call, sdpMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Will provide and add the ice signaling candidate to the peer
     * connection remotely signaled by the calling peer.
     *
     * @param object- The candidate JSON object send
     */
    public void addIceCandidateFromJson(JSONObject object)
    {
        try {
            // All three keys are required, and a non-integer sdpMLineIndex fails getInt; any error
            // is printed and the candidate is dropped.
            String sdpMid = object.getString("sdpMid");
            int sdpMLineIndex = object.getInt("sdpMLineIndex");
            String candidate = object.getString("candidate");

            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Will report the current statistics of the media session.
     *
     * @param callStatsObserver - Observer to receive notifications as statistics
     *                          arrive.
     */
    public void getStats(MilatroCall.CallStatsListener callStatsObserver)
    {
        // Stats arrive later through RtcStatsCallback, and only if the report holds the audio
        // transport entry.
        executor.execute(new GetStatsTask(this, callStatsObserver));
    }

    /**
     * 重新创建本地媒体流
     *
     * @param isInitiator 是否发送新的提议
     * @param withVideo   是否添加视频轨道
     */
    public void reconfigureMedia(boolean isInitiator, boolean withVideo)
    {


        // Needs a prior startCall: the old stream is removed from the live connection and disposed
        // before its replacement is built.
        call.setEglContext(eglContext);
        peerConnection.removeStream(localStream);
        localStream.dispose();

        localStream = peerFactory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());

        // The new track reuses the shared audio source, so the audio constraints from startCall
        // still apply.
        audioTrack = peerFactory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
        audioTrack.setEnabled(true);

        localStream.addTrack(audioTrack);

        // A capturer that is already running is reused, so the camera is opened once.
        if (withVideo && videoCapturer == null) {
            videoCapturer = createVideoCapturer();
            if (videoCapturer != null) {
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
                videoSource = peerFactory.createVideoSource(videoCapturer.isScreencast());

                int w = 800;
                int h = 480;
                int fps = 30;

                int qual = call.getQuality();
                if (qual == 0) {
                    // 480p
                    w = 800;
                    h = 480;
                } else if (qual == 1) {
                    // 720p
                    w = 1280;
                    h = 720;
                } else if (qual == 2) {
                    // 1080p
                    w = 1920;
                    h = 1080;
                }

                videoCapturer.initialize(surfaceHelper, context, videoSource.getCapturerObserver());
                videoCapturer.startCapture(w, h, fps);
            }
        }
        // Only a video track that is actually added sets the call's video flag; withVideo false
        // leaves the flag as it was.
        if (withVideo && videoCapturer != null) {
            videoTrack = peerFactory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            videoTrack.setEnabled(true);

            localStream.addTrack(videoTrack);

            call.setVideoCall(true);
        }
        call.setLocalStream(localStream);

        // The stream is added after its tracks, so the new offer below covers them.
        peerConnection.addStream(localStream);

        MilatroCall.MilatroCallListener callListener = call.getCallListener();
        if (callListener != null) {
            callListener.onLocalStream(call);
        }

        // If this is the caller, send the offer
        if (isInitiator) {
            // Only the initiator renegotiates here, with video reception requested exactly when
            // withVideo is true.
            offerConstraints = new MediaConstraints();
            offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (withVideo) {
                offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }
            OfferSdpObserver offerObserver = new OfferSdpObserver(isInitiator, call);
            peerConnection.createOffer(offerObserver, offerConstraints);
        }
    }

    /**
     * Events a user of the session can receive; IceConnectionState lists the same seven states as
     * PeerConnection.IceConnectionState.
     */
    public interface WebRtcListener
    {
        enum IceConnectionState
        {
            NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED;
        }

        void onLocalSdp(SessionDescriptionMessage sdpMessage);

        void onLocalIceCandidate(IceCandidateMessage iceCandidate);

        void onIceStateChanged(String peerId, IceConnectionState connectionState);

        void onAddStream(MediaStream mediaStream);
    }
}
