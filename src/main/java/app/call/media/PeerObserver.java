/*
 * Bridges a call's peer connection events to the session executor. Each new local candidate, each
 * ICE connection state and each added remote stream becomes its own task, and the task reaches the
 * call through this observer. The remaining Observer callbacks exist only because the interface
 * requires them and do nothing, so removed candidates, data channels, track events and
 * renegotiation requests go unhandled.
 */
package app.call.media;

import com.milatro.call.MilatroCall;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Observes a call's peer connection: local candidates, ICE state and remote streams are handed
 * to tasks on the session executor; other events are ignored.
 */
public class PeerObserver implements PeerConnection.Observer {
    public final MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        WebRtcSession.executor.execute(new IceCandidateTask(this, candidate));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        // The client is read from the call when the state arrives and passed to the task along
        // with it.
        WebRtcSession.executor.execute(new IceStateChangeTask(this, newState, call.getClient()));
    }

    @Override
    public void onAddStream(MediaStream stream) {
        WebRtcSession.executor.execute(new MediaStreamTask(this, stream));
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    /**
     * Remote media arrives here only through onAddStream; onAddTrack is ignored.
     */
    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
