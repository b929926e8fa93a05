/*
 * Applies a local description made by OfferSdpObserver to the call's current media session, first
 * rewriting its direction attributes according to the observer's mediaDirection; if the call has
 * no session, nothing happens.
 */
package app.call.media;

import org.webrtc.SessionDescription;

/**
 * Task is to run on executor
 */
public class SetLocalDescTask implements Runnable
{

    public final OfferSdpObserver session;
    public final SessionDescription description;

    /**
     * @param s - The observer that created the description
     * @param d - The created local description
     */
    public SetLocalDescTask(OfferSdpObserver s, SessionDescription d)
    {
        session = s;
        description = d;
    }

    public void run()
    {
        WebRtcSession webRtcSession = session.call.getMediaSession();

        SessionDescription sdp = description;
        if (webRtcSession != null) {
            // String.replace rewrites every occurrence, so direction 1 turns all sendrecv sections
            // into sendonly, and 2 turns sendonly or inactive ones into sendrecv; any other value
            // keeps the SDP as created.
            if (session.mediaDirection == 1) {
                String description = sdp.description.replace("a=sendrecv", "a=sendonly");
                sdp = new SessionDescription(this.description.type, description);
            }
            else if (session.mediaDirection == 2) {
                String description = sdp.description.replace("a=sendonly", "a=sendrecv").replace("a=inactive", "a=sendrecv");
                sdp = new SessionDescription(this.description.type, description);
            }

            // The SDP is stored before setLocalDescription so the session keeps the rewritten
            // text; true marks the context as local.
            webRtcSession.localDescription = sdp;
            CallContext context = new CallContext(true, session.isOffer, session.call);
            webRtcSession.peerConnection.setLocalDescription(context, sdp);
        }
    }
}
