package app.call.media;

/**
 * Remote signal held until startCall can apply it; sdp holds raw JSON text, not bare SDP.
 */
public class PendingSignal
{
    public String sdp;

    public String peerId;

    /**
     * Creates an instance of PendingSignal.
     *
     * @param s      - 信号 json
     */
    public PendingSignal(String peerId, String s)
    {
        sdp = s;
        this.peerId = peerId;
    }
}
