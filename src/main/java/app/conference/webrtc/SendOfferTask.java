package app.conference.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.text.ConstraintUtil;

public class SendOfferTask
  implements Runnable
{
  public final ConferenceConnection.SdpHandler observer;

  public SendOfferTask(ConferenceConnection.SdpHandler paramSdpHandler)
  {
    this.observer = paramSdpHandler;
  }

  public void run()
  {
    // Sends only once a stored local description exists and before any answer has been applied.
    if (this.observer.localDescription == null) {
      return;
    }
    if (this.observer.stream.peerConnection.getRemoteDescription() != null) {
      return;
    }
    // A publish request carries state built with "erizo"; the acknowledgement returns the server's
    // stream id. A subscribe request adds the stream's own id instead.
    if (this.observer.publish)
    {
      JSONObject localJSONObject = this.observer.stream.buildState("erizo");
      this.observer.conference.logMessage(ConstraintUtil.startMessage("publish: ").append(localJSONObject.toString()).toString());
      this.observer.conference.sendRequest(this.observer.mode, localJSONObject, null, new PublishAckCallback(this.observer));
      return;
    }
    JSONObject localJSONObject = this.observer.stream.buildState(null);
    try
    {
      // A failed put is ignored, and the request is still sent.
      localJSONObject.put("streamId", this.observer.stream.getId());
    }
    catch (JSONException localJSONException)
    {
    }
    this.observer.conference.sendRequest(this.observer.mode, localJSONObject, null, new SubscribeAckCallback(this.observer, localJSONObject));
  }
}
