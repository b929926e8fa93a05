/*
 * Handles the server's stream-removed event. It looks the stream up by the id in the first
 * argument, reports the removal to the client's connection as a VIDEO_CONFERENCE_STREAM_REMOVED
 * request, and schedules the stream's local teardown. Unknown ids, a missing client and malformed
 * arguments are ignored.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

import org.json.JSONArray;
import org.json.JSONException;

import app.common.util.text.ConstraintUtil;
import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;
import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

public class RemoveStreamSignalHandler
  implements EventHandler
{
  public final ConferenceConnection connection;

  public RemoveStreamSignalHandler(ConferenceConnection connection)
  {
    this.connection = connection;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback)
  {
    this.connection.logMessage(ConstraintUtil.startMessage("OnRemoveStream: ").append(args.toString()).toString());
    try
    {
      String streamId = args.getJSONObject(0).getString("id");
      MilatroStream stream = this.connection.streamsById.get(streamId);
      if ((this.connection.client != null) && (stream != null))
      {
        CallRequest request = new CallRequest(CommandType.VIDEO_CONFERENCE_STREAM_REMOVED);
        request.put("streamId", stream.getId());
        // room must be set at this point, because room.getId() is called without a null check.
        request.put("roomId", this.connection.room.getId());
        request.put("attributes", stream.getAttributes());
        // The shared CallCounter is incremented under its lock, so each request gets a distinct
        // requestId. For example, a counter at 0 gives the next request the id 1.
        synchronized (CallCounter.lock)
        {
          int i = CallCounter.counter + 1;
          CallCounter.counter = i;
          request.put("requestId", i);
        }
        this.connection.client.getConnection().send(request);
        this.connection.scheduleStreamRemoval(stream);
      }
    }catch (JSONException throwable)
    {
    }
  }
}
