/*
 * Applies a created offer as the peer connection's local description. The first description that
 * arrives after ICE gathering completes is also stored on the SdpHandler and handed to the stream.
 * Once one is stored, later runs return at once.
 */
package app.conference.webrtc;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SetLocalDescriptionTask
  implements Runnable
{
  public final SessionDescription description;
  public final ConferenceConnection.SdpHandler observer;

  public SetLocalDescriptionTask(ConferenceConnection.SdpHandler sdpHandler, SessionDescription description)
  {
    this.observer = sdpHandler;
    this.description = description;
  }

  public void run()
  {
    if (this.observer.localDescription != null) {
      return;
    }
    if (this.observer.iceGatheringComplete)
    {
      this.observer.localDescription = this.description;
      this.observer.stream.onSessionDescription(this.observer.localDescription);
    }
    // A disposed or closed peer connection is left alone.
    if ((this.observer.stream.peerConnection == null) || (this.observer.stream.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CLOSED)) {
      return;
    }
    this.observer.stream.peerConnection.setLocalDescription(this.observer, this.description);
  }
}
