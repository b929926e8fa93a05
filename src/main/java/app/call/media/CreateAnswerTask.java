/*
 * Asks a session's peer connection for an SDP answer under the given constraints and reports to
 * the supplied observer; the peer connection must already exist.
 */
package app.call.media;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

public class CreateAnswerTask implements Runnable
{
    public final WebRtcSession session;
    public final SdpObserver observer;
    public final MediaConstraints constraints;

    public CreateAnswerTask(WebRtcSession s, SdpObserver o, MediaConstraints c)
    {
        session = s;
        observer = o;
        constraints = c;
    }

    public void run()
    {
        session.peerConnection.createAnswer(observer, constraints);
    }
}
