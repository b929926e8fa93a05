/*
 * The last local step of the offer sequence. Once a local description exists and no answer has
 * been applied, it sends a publish or subscribe request built from the stream's state, with an ack
 * callback that then sends the SDP.
 */
package app.conference.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.text.ConstraintUtil;

public class SendOfferTask
  implements Runnable
{
  public final ConferenceConnection.SdpHandler observer;

  public SendOfferTask(ConferenceConnection.SdpHandler sdpHandler)
  {
    this.observer = sdpHandler;
  }

  public void run()
  {
    if (this.observer.localDescription == null) {
      return;
    }
    // A remote description that is already set means negotiation has finished, so nothing is sent
    // again.
    if (this.observer.stream.peerConnection.getRemoteDescription() != null) {
      return;
    }
    if (this.observer.publish)
    {
      JSONObject request = this.observer.stream.buildState("erizo");
      this.observer.conference.logMessage(ConstraintUtil.startMessage("publish: ").append(request.toString()).toString());
      this.observer.conference.sendRequest(this.observer.mode, request, null, new PublishAckCallback(this.observer));
      return;
    }
    // A subscribe request carries the stream id added to the state. SubscribeAckCallback later
    // reuses this same object as the signaling message.
    JSONObject request = this.observer.stream.buildState(null);
    try
    {
      request.put("streamId", this.observer.stream.getId());
    }
    catch (JSONException e)
    {
    }
    this.observer.conference.sendRequest(this.observer.mode, request, null, new SubscribeAckCallback(this.observer, request));
  }
}
