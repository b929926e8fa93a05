/*
 * Hands a remote MediaStream from the peer observer to the call's session listener through
 * onAddStream, reading the listener once; it does nothing when there is no session or listener.
 */
package app.call.media;

import org.webrtc.MediaStream;

public class MediaStreamTask implements Runnable {

    public final PeerObserver context;
    public final MediaStream stream;

    public MediaStreamTask(PeerObserver context, MediaStream stream){
        this.context = context;
        this.stream = stream;
    }

    @Override
    public void run() {
        WebRtcSession session = context.call.getMediaSession();
        if(session != null) {
            WebRtcSession.WebRtcListener listener = session.listener;
            if (listener != null) {
                listener.onAddStream(stream);
            }
        }
    }
}
