/*
 * Runs on the session executor for setMuted: true disables the audio track and false enables it;
 * before startCall there is no track and nothing happens.
 */
package app.call.media;

import org.webrtc.MediaStreamTrack;

public class TrackToggleTask implements Runnable
{
    public final WebRtcSession session;
    public final boolean enabled;

    public TrackToggleTask(WebRtcSession session, boolean enable)
    {
        this.session = session;
        enabled = enable;
    }

    public void run()
    {
        MediaStreamTrack audioTrack = session.audioTrack;
        if (audioTrack != null) {
            audioTrack.setEnabled(!enabled);
        }
    }
}
