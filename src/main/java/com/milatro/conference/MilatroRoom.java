/*
 * MilatroRoom represents one conference room owned by a MilatroClient. joinRoom and makeRoom check
 * the client, start an AudioRouteController and register the room with the client: join through
 * the rooms map and signaling, make through roomRequests and a raw CallRequest. Publish,
 * subscribe, unpublish and unsubscribe need a session set through setSession first, and they queue
 * WebRTC tasks on that session's handler. leaveRoom and disconnectRoom release audio, clear the
 * client's in-conference flag and drop the room from the rooms map before queuing their teardown
 * task.
 */
package com.milatro.conference;

import app.call.core.AudioRouteController;
import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.conference.webrtc.AddStreamTask;
import app.conference.webrtc.AudioFocusListener;
import app.conference.webrtc.DisconnectTask;
import app.conference.webrtc.IdleRoomObserver;
import app.conference.webrtc.IdleStreamObserver;
import app.conference.webrtc.LeaveRoomTask;
import app.conference.webrtc.PublishTask;
import app.conference.webrtc.UnpublishTask;
import app.conference.webrtc.UnsubscribeTask;
import app.conference.webrtc.ConferenceConnection;
import app.client.signaling.call.CallSignaling;

import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroRoomListener;

public class MilatroRoom {

    /**
     * Null until setSession is called. The four stream operations throw while it is null, and
     * leave/disconnect then skip posting their teardown task.
     */
    public ConferenceConnection session;
    public boolean connected;
    /**
     * The key under which this room sits in the client's rooms map. joinRoom treats 0 as a missing
     * id.
     */
    public int roomId;
    public String sid;
    /** The room's conference token, set by the make/join-room reply. */
    public String token;
    public MilatroRoomListener roomListener;
    public MilatroClient client;
    public AudioRouteController audioController;
    /**
     * Created once per room and passed to each new AudioRouteController's start call.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);


    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public MilatroRoom(MilatroClient client, int roomId) {
        this.client = client;
        this.roomId = roomId;
    }

    /**
     * Disconnect a room and release resources.
     */
    public void disconnectRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        // Nulling the controller after release lets a later joinRoom or makeRoom create and start
        // a fresh one, since both only create it when the field is null.
        if (audioController != null) {
            audioController.release();
            audioController = null;
        }

        client.setInConference(false);
        // Removal uses the current roomId, so the key must match the one used when the room was
        // put.
        client.getRooms().remove(roomId);

        if (session != null) {
            // The DisconnectTask is queued on the session's handler rather than run here.
            session.handler.post(new DisconnectTask(session));
        }
    }

    /**
     * Returns the room id.
     */
    public int getId() {
        return roomId;
    }

    /**
     * Returns the MilatroRoomListener configured for the room.
     */
    public MilatroRoomListener getRoomListener() {
        return roomListener;
    }

    /**
     * Returns the room sid.
     */
    public String getSid() {
        return sid;
    }

    /**
     * Returns the room's connected state.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets the room id.
     */
    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    /**
     * Joins to a room.
     */
    public void joinRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        // A disconnected client is reported through the listener with code 5 instead of an
        // exception. With no listener set, the call simply returns.
        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }
        // The id check runs only after the connection check, so a missing id throws only while the
        // client is connected.
        if (roomId == 0) {
            throw new MilatroException("Room id missing.");
        }

        // The controller is created once per join; leaving releases it. joinRoom starts it with an
        // IdleStreamObserver, makeRoom with an IdleRoomObserver.
        if (audioController == null) {
            audioController = AudioRouteController.create(client.getContext(), true);
            audioController.start(new IdleStreamObserver(this), audioFocusListener);
        }

        // The room is put in the rooms map before the join request is sent.
        client.getRooms().put(roomId, this);
        CallSignaling.sendJoinRoom(client, roomId, "");
    }

    /**
     * Leaves a room.
     */
    public void leaveRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (audioController != null) {
            audioController.release();
            audioController = null;
        }

        // Same teardown as disconnectRoom, except that a LeaveRoomTask with false is posted
        // instead of a DisconnectTask.
        client.setInConference(false);
        client.getRooms().remove(roomId);

        if (session != null) {
            session.handler.post(new LeaveRoomTask(session, false));
        }
    }

    /**
     * Make a room.
     */
    public void makeRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }

        if (audioController == null) {
            audioController = AudioRouteController.create(client.getContext(), true);
            audioController.start(new IdleRoomObserver(this), audioFocusListener);
        }

        // The counter is shared with MilatroStream's id generation under the same lock. For
        // example, counter 7 gives requestId 8, the room is stored in roomRequests under 8, and 8
        // is sent as "requestId".
        synchronized (CallCounter.lock) {
            int requestId = CallCounter.counter + 1;
            CallCounter.counter = requestId;
            MilatroClient.roomRequests.put(requestId, this);
            CallRequest request = new CallRequest(CommandType.VIDEO_CONFERENCE_MAKE_ROOM);
            request.put("requestId", requestId);
            request.put("roomType", 1);
            // Without a connection nothing is sent, but the room stays in roomRequests and the
            // audio controller stays started.
            if (client.getConnection() != null) {
                client.getConnection().send(request);
            }
        }
    }

    /**
     * Publishes an audio/video stream to a room.
     *
     * @param stream Stream to be published.
     */
    public void publish(MilatroStream stream) {
        // The room is attached before the session check, so a publish that throws still leaves the
        // stream pointing at this room.
        stream.setRoom(this);

        if (session == null) {
            throw new MilatroException("Room has not created.");
        }
        // Only local streams may be published. subscribe has no such check.
        if (!stream.isLocal()) {
            throw new MilatroException("Can not publish a remote stream.");
        }
        session.handler.post(new PublishTask(session, stream));
    }

    /**
     * Sets the MilatroRoomListener for the room.
     */
    public void setRoomListener(MilatroRoomListener roomListener) {
        this.roomListener = roomListener;
    }

    /**
     * Enable the audio output.
     *
     * @param on true to route audio to the speakerphone.
     */
    public void setSpeakerphoneOn(boolean on) {
        // Before the first join or make, or after leaving, there is no controller and this call
        // does nothing.
        if (audioController != null) {
            audioController.setSpeakerphoneOn(on);
        }
    }

    /**
     * Subscribes a remote stream.
     *
     * @param stream Stream to be subscribed.
     */
    public void subscribe(MilatroStream stream) {
        // As in publish, the room link is set even if the session check below throws.
        stream.setRoom(this);

        if (session == null) {
            throw new MilatroException("Room has not created.");
        }
        session.handler.post(new AddStreamTask(session, stream));
    }

    /**
     * Stops publishing an audio/video stream.
     *
     * @param stream Stream to be unpublished.
     */
    public void unpublish(MilatroStream stream) {
        // Unlike publish and subscribe, the stream's room is left unchanged.
        if (session == null) {
            throw new MilatroException("Room has not created.");
        }
        session.handler.post(new UnpublishTask(session, stream));
    }

    /**
     * Stops subscribing a remote stream.
     *
     * @param stream Stream to be unsubscribed.
     */
    public void unsubscribe(MilatroStream stream) {
        if (session == null) {
            throw new MilatroException("Room has not created.");
        }
        session.handler.post(new UnsubscribeTask(session, stream));
    }

    public ConferenceConnection getSession() {
        return session;
    }

    public void setSession(ConferenceConnection session) {
        // Must be called before any stream operation. It also enables the teardown posts in
        // leaveRoom and disconnectRoom.
        this.session = session;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
