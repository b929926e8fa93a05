/*
 * Handles the server's reply to a subscribe request. A true first argument means the request was
 * accepted. The offer SDP is then added as msg to the same request object, which already holds
 * streamId, and sent as a signaling_message. A false argument is reported to the room listener as
 * a subscribe error. Any exception, such as a missing first argument, only prints a stack trace.
 */
package app.conference.webrtc;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transport.async.http.socket.ResponseCallback;

public class SubscribeAckCallback
  implements ResponseCallback
{
  public final ConferenceConnection.SdpHandler observer;
  public final JSONObject message;

  public SubscribeAckCallback(ConferenceConnection.SdpHandler sdpHandler, JSONObject message)
  {
    this.observer = sdpHandler;
    this.message = message;
  }

  @Override
  public void onResponse(JSONArray args)
  {
    try
    {
      if (args.getBoolean(0))
      {
        JSONObject offer = new JSONObject();
        try
        {
          offer.put("type", "offer");
          // localDescription is set before SendOfferTask sends the request, so it is present by
          // the time this reply arrives.
          offer.put("sdp", this.observer.localDescription.description);
          this.message.put("msg", offer);
        }
        catch (JSONException e)
        {
        }
        this.observer.conference.sendRequest("signaling_message", this.message, null, null);
      }
      else {
        if (observer.conference.room != null) {
          MilatroRoomListener listener = observer.conference.room
            .getRoomListener();
          if (listener != null) {
            if (!observer.stream.subscribed) {
              // The boolean passed is whether the stream was subscribed before.
              listener.onStreamSubscribeError(observer.stream, new MilatroError("Subscribe stream failed."), false);
            } else {
              listener.onStreamSubscribeError(observer.stream, new MilatroError("Subscribe stream failed."), true);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
