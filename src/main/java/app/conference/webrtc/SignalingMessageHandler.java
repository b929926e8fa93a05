/*
 * Dispatches signaling messages from the server. A message with a streamId belongs to a stream
 * this client publishes and is found in streamsByServerId. One without it belongs to a
 * subscription and is found in streamsById by peerId. An answer is applied on the video thread
 * through SetRemoteDescriptionTask. ready tells the room listener the stream is published or
 * subscribed, and for publishing it also queues SetAudioEnabledTask with the stream's muted flag.
 * Other types are ignored, and malformed JSON only prints a stack trace.
 */
package app.conference.webrtc;

import android.os.Handler;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

public class SignalingMessageHandler
  implements EventHandler
{
  public final ConferenceConnection connection;

  public SignalingMessageHandler(ConferenceConnection connection)
  {
    this.connection = connection;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback)
  {
      try {
            JSONObject message = args.getJSONObject(0);
          this.connection.logMessage(message.toString());
          // optString with a null fallback returns null only when the key is absent, and that is
          // what selects the subscribe branch.
          String streamId = message.optString("streamId", null);
          MilatroStream stream;
          boolean isPublish;
          if (streamId == null)
          {
              String peerId = message.optString("peerId");
              stream = connection.streamsById.get(peerId);
              isPublish = false;
          }
          else
          {
              stream = connection.streamsByServerId.get(streamId);
              isPublish = true;
          }

          // A message without mess or type throws here, which ends handling.
          JSONObject mess = message.getJSONObject("mess");
          String type = mess.getString("type");
          if (type != null) {
              String answer;
              SessionDescription description;
              if (type.equals("answer")) {
                  answer = mess.getString("sdp");
                  description = new SessionDescription(SessionDescription.Type.ANSWER, answer);
                  connection.handler.post(new SetRemoteDescriptionTask(this, stream, description));
              }
              else {
                  if (type.equals("ready")) {
                      MilatroRoomListener listener = connection.room.getRoomListener();
                      // The boolean tells the listener whether the stream was already published:
                      // false the first time ready arrives, true on later ones.
                      if (isPublish) {
                          if (listener != null) {
                              if (!stream.published) {
                                  stream.published = true;
                                  listener.onStreamPublished(stream, false);
                              } else {
                                  listener.onStreamPublished(stream, true);
                              }
                          }
                          // After publishing, the local audio state is applied on the video thread
                          // from the stream's muted flag, even when no listener is set.
                          boolean muted = stream.isMuted();
                          Handler handler = connection.handler;
                          if (handler != null) {
                              handler.post(new SetAudioEnabledTask(connection, muted));
                          }
                      } else {
                          if (listener != null) {
                              if (!stream.subscribed) {
                                  stream.subscribed = true;
                                  listener.onStreamSubscribed(stream, false);
                              } else {
                                  listener.onStreamSubscribed(stream, true);
                              }
                          }
                      }
                  }
              }
          }
      } catch (JSONException e) {
          e.printStackTrace();
      }
  }
}
