package app.call.media;

import com.milatro.call.MilatroCall;

/**
 * Queries the peer connection on the session executor and passes the audio transport byte count to
 * the listener via RtcStatsCallback. peerConnection must already exist.
 */
public class GetStatsTask implements Runnable
{
    public final WebRtcSession session;
    public final MilatroCall.CallStatsListener listener;

    /**
     * Creates a task that collects the statistics of a media session.
     *
     * @param session         - The media session to query.
     * @param callStatsObserver - Observer to receive notifications as statistics
     *                          arrive.
     */
    public GetStatsTask(WebRtcSession session, MilatroCall.CallStatsListener callStatsObserver)
    {
        this.session = session;
        listener = callStatsObserver;
    }

    public void run()
    {
        session.peerConnection.getStats(new RtcStatsCallback(this));
    }
}
