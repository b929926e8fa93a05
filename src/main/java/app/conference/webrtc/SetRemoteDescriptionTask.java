/*
 * Applies the server's answer to the stream's peer connection on the video thread. A new
 * subscriber SdpHandler observes the call, and since it has no local description, its
 * SendOfferTask returns without sending anything.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

import org.webrtc.SessionDescription;

public class SetRemoteDescriptionTask
  implements Runnable
{
  public final SessionDescription description;
  public final SignalingMessageHandler owner;
  public final MilatroStream stream;

  public SetRemoteDescriptionTask(SignalingMessageHandler owner, MilatroStream stream, SessionDescription description)
  {
    this.owner = owner;
    this.stream = stream;
    this.description = description;
  }

  public void run()
  {
	  this.stream.peerConnection.setRemoteDescription(this.owner.connection.new SdpHandler( this.stream, false), this.description);
  }
}
