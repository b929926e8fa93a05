package com.milatro.conference;

import app.call.core.CallCounter;
import app.common.util.text.ConstraintUtil;
import app.conference.webrtc.GetStatsTask;
import app.conference.webrtc.SetAudioEnabledTask;
import app.conference.webrtc.SetVideoEnabledTask;
import app.conference.webrtc.ConferenceConnection;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Client-side view of one conference stream. A local stream starts with a generated id;
 * updateFromJson replaces it with the server id.
 */
public class MilatroStream {

    public Context context;
    public MediaConstraints constraints;
    public MediaStream mediaStream;
    public PeerConnection peerConnection = null;

    public boolean audioOnly;
    public boolean local;
    public boolean muted;
    public boolean mirrored;
    /** Set by the first "ready" of its publish, and of its subscription. */
    public boolean published;
    public boolean subscribed;
    public JSONObject attributes = new JSONObject();
    public JSONObject userInfo;
    public long timestamp;
    public String customId;
    public String streamId;
    public String userId;

    public MilatroStreamListener streamListener;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;

    public MilatroRoom room;

    public enum StreamState {UNKNOWN, OPENING, ACTIVE, CLOSING, DESTROYED, LOCAL, BLOCKED}


    public MilatroStream(Context context) {
        StreamState state = StreamState.UNKNOWN;
        // Shares the counter with room request ids, so ids are unique across both. For example,
        // counter 8 gives "LOCAL_STREAM_ID9". The lock keeps the pre-increment atomic.
        synchronized (CallCounter.lock) {
            streamId = "LOCAL_STREAM_ID" + String.valueOf(++CallCounter.counter);
        }
        this.context = context;
        local = true;
    }

    public MilatroStream(Context context, MilatroStreamConfig config) {
        StreamState state = StreamState.UNKNOWN;
        synchronized (CallCounter.lock) {
            streamId = "LOCAL_STREAM_ID" + String.valueOf(++CallCounter.counter);
        }
        this.context = context;
        local = true;
        boolean audio = config.audio;
        boolean video = config.video;
        setAudioOnly(audio && !video);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }


    /**
     * The data, audio and video flags are always true, whatever audioOnly says. The attributes
     * object is changed in place, so getAttributes shows the last build, with a timestamp from
     * that build. The state key is left out when state is null.
     */
    public JSONObject buildState(String state) {
        JSONObject json = new JSONObject();
        try {
            if (state != null) {
                json.put("state", state);
            }

            json.put("data", true);
            json.put("audio", true);
            json.put("video", true);

            if (attributes == null) {
                attributes = new JSONObject();
            }
            // In org.json, putting a null value removes the key, so a null userId or userInfo
            // leaves those entries out.
            attributes.put("name", userId);
            attributes.put("actualName", userId);
            attributes.put("type", "public");
            attributes.put("timestamp", System.currentTimeMillis());
            attributes.put("userInfo", userInfo);

            json.put("attributes", attributes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns the stream constraints.
     */
    public MediaConstraints getConstraints() {
        return constraints;
    }

    /**
     * Returns the MilatroStreamListener configured for the stream.
     */
    public MilatroStreamListener getStreamListener() {
        return streamListener;
    }

    /**
     * Returns the local view that contains the video component of the stream.
     */
    public SurfaceViewRenderer getLocalView() {
        return localView;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the remote view that contains the video component of the stream.
     */
    public SurfaceViewRenderer getRemoteView() {
        return remoteView;
    }

    /**
     * Gets the customId.
     *
     * @return the customId
     */
    public String getCustomId() {
        return customId;
    }

    /**
     * Returns the stream's id.
     */
    public String getId() {
        return streamId;
    }

    /**
     * Gets the room.
     */
    public MilatroRoom getRoom() {
        return room;
    }

    /**
     * Get stats info of this stream.
     */
    public void getStats(MilatroStreamStatsListener statsListener) {
        // Without a room or session the listener is never called.
        if (room != null) {
            ConferenceConnection session = room.getSession();
            if (session != null) {
                session.handler.post(new GetStatsTask(session, this, statsListener));
            }
        }
    }

    /**
     * Gets the user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the local view that will be used to show the stream.
     */
    public SurfaceViewRenderer getView() {
        // Created lazily on first call and reused afterwards; needs a non-null context.
        if (localView == null) {
            localView = new SurfaceViewRenderer(context);
            localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        return localView;
    }

    /**
     * Replaces any earlier peer connection and constraints. The offer arrives later through
     * sdpObserver.
     */
    public void createPublisherOffer(PeerConnection pc, SdpObserver sdpObserver) {
        local = true;
        StreamState state = StreamState.LOCAL;

        peerConnection = pc;

        constraints = new MediaConstraints();

        ConstraintUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
        ConstraintUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);

        peerConnection.createOffer(sdpObserver, constraints);
    }

    public void createSubscriberOffer(PeerConnection pc, SdpObserver sdpObserver) {
        // A subscriber offer marks the stream as remote, which changes how renderView mirrors it.
        local = false;
        StreamState state = StreamState.OPENING;

        peerConnection = pc;

        constraints = new MediaConstraints();

        ConstraintUtil.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
        ConstraintUtil.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);

        peerConnection.createOffer(sdpObserver, constraints);
    }

    /**
     * Checks whether this is a local stream.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Checks whether sound of the stream is muted.
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Checks whether this is an audio-only stream.
     */
    public boolean isAudioOnly() {
        return audioOnly;
    }

    /**
     * Checks whether the local video is mirrored.
     */
    public boolean isMirrored() {
        return mirrored;
    }

    public void onSessionDescription(SessionDescription sessionDescription) {

    }

    public void setClosing() {
        StreamState state = StreamState.CLOSING;
    }

    public void setDestroyed() {
        StreamState state = StreamState.DESTROYED;
        mediaStream = null;
    }

    /**
     * Mutes/unmutes the sound from local device.
     *
     * @param muted true to mute this stream.
     */
    public void mute(boolean muted) {
        // The flag is stored even when no session exists yet, but it reaches the media only when a
        // session handler is present.
        this.muted = muted;
        if (room != null) {
            ConferenceConnection session = room.getSession();
            if (session != null && session.handler != null) {
                session.handler.post(new SetAudioEnabledTask(session, muted));
            }
        }
    }

    /**
     * Renders the stream's video into its view.
     *
     * @param mediaOverlay true to place the view on top of other media views.
     */
    public void renderView(boolean mediaOverlay) {
        // Mirroring comes from isLocal: local streams are mirrored, remote ones are not.
        if (room != null) {
            ConferenceConnection session = room.getSession();
            if (session != null) {

                SurfaceViewRenderer view = this.getView();
                if (view != null) {
                    MediaStream mediaStream = getMediaStream();
                    if (mediaStream != null) {

                        // Only the first video track is rendered; a stream without video leaves
                        // the view untouched.
                        if (mediaStream.videoTracks.size() > 0) {
                            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
                            SurfaceViewRenderer remoteView = this.getRemoteView();
                            if (remoteView != null) {
                                // The previous view is detached before release and re-init, so
                                // frames are not sent to a released renderer.
                                videoTrack.removeSink(remoteView);
                            }
                            view.release();
                            view.init(session.eglBaseContext, null);
                            if (!this.isLocal()) {
                                view.setMirror(false);
                            } else {
                                view.setMirror(true);
                            }
                            view.setZOrderMediaOverlay(mediaOverlay);
                            mediaStream.videoTracks.get(0).addSink(view);
                            // The view is recorded as remoteView so the next call can detach it.
                            // Because getView returns localView, both fields then point to the
                            // same renderer.
                            this.setRemoteView(view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the customId for the stream.
     */
    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Sets the mirrored state for the stream.
     *
     * @param mirrored true to mirror the video for this stream.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public void setRemoteView(SurfaceViewRenderer remoteView) {
        this.remoteView = remoteView;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /**
     * Sets the listener for the stream.
     */
    public void setStreamListener(MilatroStreamListener listener) {
        this.streamListener = listener;
    }

    /**
     * Switches between the device cameras and updates the mirroring of the session's stream views.
     */
    public void switchCamera() {
        if (room != null) {
            ConferenceConnection session = room.getSession();
            // The capturer is a single static field shared by all streams, so the switch affects
            // every stream in the session.
            if (session != null && ConferenceConnection.videoCapturer instanceof CameraVideoCapturer) {
                // Toggled before the loop so every local view in the session is mirrored for the
                // camera that is now active.
                session.frontCamera ^= true;
                for (String id : session.streamsByServerId.keySet()) {
                    SurfaceViewRenderer renderer = session.streamsByServerId.get(id).getLocalView();
                    if (renderer != null) {
                        renderer.setMirror(session.frontCamera);
                    }
                }
                ((CameraVideoCapturer) ConferenceConnection.videoCapturer).switchCamera(null);
            }
        }
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Enables or disables the video from the local device.
     *
     * @param enable true to enable this stream.
     */
    public void enableVideo(boolean enable) {
        if (room != null) {
            ConferenceConnection session = room.getSession();
            // Nothing is stored on the stream; the request is dropped if there is no session
            // handler.
            if (session != null && session.handler != null) {
                session.handler.post(new SetVideoEnabledTask(session, enable));
            }
        }
    }

    /**
     * Gets the attributes.
     *
     * @return the attributes
     */
    public JSONObject getAttributes() {
        return attributes;
    }

    /**
     * Gets the MediaStream object.
     */
    public MediaStream getMediaStream() {
        return mediaStream;
    }

    /**
     * Each field is read in its own try, so a missing key skips only that field. A missing "id"
     * keeps the current id.
     */
    public void updateFromJson(JSONObject data) {
        try {
            streamId = data.getString("id");
        } catch (JSONException e) {
        }
        try {
            boolean data1 = data.getBoolean("data");
        } catch (JSONException e) {
        }
        try {
            boolean video = data.getBoolean("video");
        } catch (JSONException e) {
        }
        try {
            boolean audio = data.getBoolean("audio");
        } catch (JSONException e) {
        }
        try {
            boolean screen = data.getBoolean("screen");
        } catch (JSONException e) {
        }

        try {
            // A missing "attributes" key keeps the old attributes. If it is present but has no
            // userInfo.userId, attributes is replaced while userId and timestamp keep their old
            // values.
            attributes = data.getJSONObject("attributes");
            if (attributes != null) {
                userId = attributes.getJSONObject("userInfo").getString("userId");
                // optLong gives 0 when timestamp is absent or not numeric.
                timestamp = attributes.optLong("timestamp");
            }
        } catch (JSONException e) {
        }
    }

    public interface MilatroStreamListener {
        /**
         * Indicates that stream is available.
         */
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public static class MilatroStreamStats {
        public int bytesReceived;
        public int packetsReceived;
        public int packetsLost;
        public double timeStamp;
    }

    public interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats stats);
    }

}
