/*
 * A video-thread step that asks the stream's peer connection to create an offer, with the
 * SdpHandler as observer. It stops if the stream or its peer connection is gone, for example after
 * closeStream.
 */
package app.conference.webrtc;

public class CreateOfferTask
  implements Runnable
{
  public final ConferenceConnection.SdpHandler observer;

  public CreateOfferTask(ConferenceConnection.SdpHandler sdpHandler)
  {
    this.observer = sdpHandler;
  }

  public void run()
  {
    if (this.observer.stream == null) {
      return;
    }
    if (this.observer.stream.peerConnection == null) {
      return;
    }
    this.observer.stream.peerConnection.createOffer(this.observer, this.observer.stream.getConstraints());
  }
}
