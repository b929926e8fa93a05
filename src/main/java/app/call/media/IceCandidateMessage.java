/*
 * Immutable value holding one local ICE candidate: its media id, its media line index and the
 * candidate line to send.
 */
package app.call.media;

/**
 * A local ICE candidate as the call sends it to the server.
 */
public class IceCandidateMessage {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateMessage(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
