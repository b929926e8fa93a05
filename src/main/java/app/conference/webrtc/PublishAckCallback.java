/*
 * Handles the server's reply to a publish request. It takes the server-assigned stream id from the
 * first argument, re-keys the stream in streamsByServerId under that id, and sends the offer SDP
 * as a signaling_message. SignalingMessageHandler later finds the stream by this id when the
 * answer and ready messages arrive.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.text.ConstraintUtil;
import app.transport.async.http.socket.ResponseCallback;

public class PublishAckCallback
  implements ResponseCallback
{
  public final ConferenceConnection.SdpHandler observer;

  public PublishAckCallback(ConferenceConnection.SdpHandler sdpHandler)
  {
    this.observer = sdpHandler;
  }

  @Override
  public void onResponse(JSONArray args)
  {
    this.observer.conference.logMessage(ConstraintUtil.startMessage("SdpObserver#sendLocalDescription#sendSDPSocket#Acknowledge: ").append(args.toString()).toString());
    try {
      // A reply with no first element throws here and is reported as a publish error below.
      String streamId = args.getString(0);
      // The entry under the stream's old id is removed before setStreamId, so one stream is not
      // left under two keys.
      this.observer.conference.streamsByServerId.remove(this.observer.stream.getId());
      this.observer.stream.setStreamId(streamId);
      this.observer.conference.streamsByServerId.put(streamId, this.observer.stream);
      JSONObject offer = new JSONObject();
      JSONObject message = new JSONObject();
      try
      {
        offer.put("type", "offer");
        offer.put("sdp", this.observer.localDescription.description);
        message.put("streamId", streamId);
        message.put("msg", offer);
      }
      catch (JSONException e)
      {
      }
      // Sends the message {streamId, msg: {type: offer, sdp}} with no second argument and no reply
      // handler.
      this.observer.conference.sendRequest("signaling_message", message, null, null);
    }
    catch (Exception e) {
      // Any exception above reports "Publish stream failed.", passing whether the stream was
      // published before as the boolean.
      e.printStackTrace();
      MilatroRoom room = observer.conference.room;
      if (room != null) {
        MilatroRoomListener listener = room.getRoomListener();
        if (listener != null) {
          if (!observer.stream.published) {
            listener.onStreamPublishError(observer.stream, new MilatroError("Publish stream failed."), false);
          } else {
            listener.onStreamPublishError(observer.stream, new MilatroError("Publish stream failed."), true);
          }
        }
      }
    }
  }
}
