/*
 * Relays a native PeerConnection ICE state change to the call's session listener after mapping it
 * to the listener's own enum. On CONNECTED it also marks media ready and empties the pending
 * remote candidate queue held by the client passed in, then notifies. Nothing happens when the
 * call has no session or the session has no listener.
 */
package app.call.media;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.PeerConnection;

public class IceStateChangeTask implements Runnable {
    public final PeerObserver context;
    public final PeerConnection.IceConnectionState state;
    /**
     * Pending candidates are read from this client field, not through the call.
     */
    public final MilatroClient client;

    public IceStateChangeTask(PeerObserver context, PeerConnection.IceConnectionState state, MilatroClient client){
        this.context = context;
        this.state = state;
        this.client = client;
    }

    @Override
    public void run() {
        WebRtcSession session = context.call.getMediaSession();
        if(session != null && session.listener != null) {
            // The value starts at NEW, so a native state with no matching branch is reported as
            // NEW.
            WebRtcSession.WebRtcListener.IceConnectionState newState = WebRtcSession.WebRtcListener.IceConnectionState.NEW;
            if(state == PeerConnection.IceConnectionState.NEW){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.NEW;
            } else if(state == PeerConnection.IceConnectionState.CHECKING){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.CHECKING;
            } else if(state == PeerConnection.IceConnectionState.CONNECTED){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.CONNECTED;
            } else if(state == PeerConnection.IceConnectionState.COMPLETED){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.COMPLETED;
            } else if(state == PeerConnection.IceConnectionState.FAILED){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.FAILED;
            } else if(state == PeerConnection.IceConnectionState.DISCONNECTED){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.DISCONNECTED;
            } else if(state == PeerConnection.IceConnectionState.CLOSED){
                newState = WebRtcSession.WebRtcListener.IceConnectionState.CLOSED;
            }
            // On CONNECTED, mediaReady is set and the queued remote candidates for this
            // callId+sessionId key are cleared, so later drains find nothing. This happens before
            // the listener is notified.
            if(state == PeerConnection.IceConnectionState.CONNECTED){
                // mediaReady is set only on CONNECTED here; other states leave it unchanged.
                session.mediaReady = true;
                // The key is built like the keys the answer and negotiation tasks use to drain
                // this queue.
                String key = context.call.getCallId() + context.call.getSessionId();
                LinkedBlockingQueue<PendingSignal> queue = (LinkedBlockingQueue<PendingSignal>) client.getPendingCandidates().get(key);
                if(queue != null){
                    queue.clear();
                }
            }
            // The call id, not the session id, is passed as the listener's id argument.
            session.listener.onIceStateChanged(context.call.getCallId(), newState);
        }
    }
}
