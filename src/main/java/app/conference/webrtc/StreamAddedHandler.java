/*
 * Handles the server's onAddStream event. It builds a stream from the first JSON argument and
 * reports it over the chat connection with a fresh request id. It registers and announces the
 * stream only when it belongs to another user. A JSONException, such as a missing first element,
 * drops the event silently.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

public class StreamAddedHandler implements EventHandler {
  public final ConferenceConnection conference;

  public StreamAddedHandler(ConferenceConnection conference) {
    this.conference = conference;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback) {
    this.conference.logMessage("OnAddStream: " + args.toString());
    try {
      JSONObject json = args.getJSONObject(0);
      MilatroStream stream = new MilatroStream(this.conference.context);
      stream.updateFromJson(json);
      if (this.conference.client != null) {
        CallRequest request = new CallRequest(CommandType.VIDEO_CONFERENCE_STREAM_ADDED);
        request.put("streamId", stream.getId());
        request.put("roomId", this.conference.room.getId());
        request.put("attributes", stream.getAttributes());
        synchronized (CallCounter.lock) {
          // Pre-increment under the shared lock gives each request a distinct id; a counter at 41
          // yields id 42 and is left at 42.
          int id = ++CallCounter.counter;
          request.put("requestId", id);
        }
        this.conference.client.getConnection().send(request);
      }
      // Streams from the client's own user are marked local and kept out of streamsById.
      boolean isLocal = stream.getUserId().equals(this.conference.client.getUserId());
      stream.setLocal(isLocal);
      if (!isLocal) {
        this.conference.streamsById.put(stream.getId(), stream);
        this.conference.handleStreamAdded(stream);
      }
    } catch (JSONException e) {
      // Nothing to do
    }
  }
}
