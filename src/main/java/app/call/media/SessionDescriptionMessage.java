/*
 * Immutable pair of an SDP type and its text, passed between the call and the server.
 */
package app.call.media;

/**
 * A session description as the call exchanges it with the server: its type and its SDP text.
 */
public class SessionDescriptionMessage {
    /**
     * The order gives the numeric types "0", "1" and "2" that a remote description may carry.
     */
    public enum SdpType {
        /**
         * values()[2] is ANSWER, so a remote type "2" reads as an answer.
         */
        OFFER, PRANSWER, ANSWER
    }

    public final SdpType type;
    public final String sdp;

    public SessionDescriptionMessage(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
