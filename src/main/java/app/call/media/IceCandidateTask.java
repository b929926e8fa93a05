/*
 * Forwards a locally gathered WebRTC candidate to the call's session listener as an
 * IceCandidateMessage with the same mid, line index and sdp; it is dropped when there is no
 * session or listener.
 */
package app.call.media;

import org.webrtc.IceCandidate;

public class IceCandidateTask implements Runnable {
    public final PeerObserver context;
    public final IceCandidate candidate;

    public IceCandidateTask(PeerObserver context, IceCandidate candidate){
        this.context = context;
        this.candidate = candidate;
    }


    @Override
    public void run() {
        WebRtcSession session = context.call.getMediaSession();
        if(session != null && session.listener != null) {
            IceCandidateMessage msg = new IceCandidateMessage(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
            session.listener.onLocalIceCandidate(msg);
        }
    }
}
