/*
 * Handles the server's reply to the token message. On success it marks the conference connected,
 * loads the ICE servers and flags the room connected. It then either reports the first connection
 * or reposts existing publishes. Finally it adds the newest listed stream of each other user.
 * Nothing happens without both a client and a room, and a JSONException at any step ends the
 * handling where it occurs.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transport.async.http.socket.ResponseCallback;

public class TokenResponseHandler implements ResponseCallback {
  public final ConnectRoomCallback task;

  public TokenResponseHandler(ConnectRoomCallback task) {
    this.task = task;
  }

  @Override
  public void onResponse(JSONArray result) {
    this.task.conference.logMessage("send token result: " + result);
    try {
      if (this.task.conference.client != null) {
        if (this.task.conference.room != null) {
          // The reply holds a status string at index 0 and, on success, a data object at index 1
          // with iceServers and streams arrays.
          String resultMsg = result.getString(0);
          // Any result other than "success", in any letter case, leaves state unchanged. The error
          // is reported only when client.isInConference() is false.
          if (!"success".equalsIgnoreCase(resultMsg)) {
            MilatroRoomListener roomListener = this.task.conference.room.getRoomListener();
            if (!this.task.conference.client.isInConference()) {
              if (roomListener != null) {
                roomListener.onRoomError(this.task.conference.room, new MilatroError(3000, "Connect room failed."));
              }
            }
            return;
          }

          // State becomes connected before the data is read, so a malformed data object still
          // leaves the conference connected.
          this.task.conference.state = ConferenceConnection.State.kConnected;

          JSONObject data = result.getJSONObject(1);
          JSONArray iceServers = data.getJSONArray("iceServers");
          this.task.conference.addIceServers(iceServers);

          this.task.conference.room.setConnected(true);
          MilatroRoomListener roomListener = this.task.conference.room.getRoomListener();
          // When the client is in a conference, no connected callback fires. Existing publishes are recreated
          // on the handler instead.
          if (!this.task.conference.client.isInConference()) {
            this.task.conference.client.setInConference(true);
            if (roomListener != null) {
              roomListener.onRoomConnected(this.task.conference.room);
            }
          } else {
            this.task.conference.handler.post(new RefreshStreamsTask(this));
          }

          // getJSONArray throws rather than returning null when streams is missing, so a missing
          // list ends handling through the catch; an empty list adds nothing.
          JSONArray streamList = data.getJSONArray("streams");
          if (streamList != null && streamList.length() > 0) {
            // Keeps only the newest stream of each remote user
            HashMap<String, MilatroStream> streamsMap = new HashMap<>();

            String userId;
            JSONObject streamInfo;
            for (int i = 0; i < streamList.length(); ++i) {
              streamInfo = streamList.getJSONObject(i);
              MilatroStream stream = new MilatroStream(this.task.conference.context);
              stream.updateFromJson(streamInfo);
              stream.setLocal(false);

              userId = stream.getUserId();
              if (!userId.equals(this.task.conference.client.getUserId())) {
                long timestamp = stream.getTimestamp();
                MilatroStream previousStream = streamsMap.get(userId);
                if (previousStream == null) {
                  streamsMap.put(userId, stream);
                } else {
                  // Ties go to the later entry. For one user listed with timestamps 200, 150 and
                  // 200, the first 200 is kept, 150 is skipped, and the last 200 replaces the
                  // first.
                  if (timestamp >= previousStream.getTimestamp()) {
                    streamsMap.put(userId, stream);
                  }
                }
              }
            }

            MilatroStream stream;
            // The keys here are user ids, so each other user gives exactly one stream to
            // streamsById and handleStreamAdded.
            for (String streamId : streamsMap.keySet()) {
              stream = streamsMap.get(streamId);
              this.task.conference.streamsById.put(stream.getId(), stream);
              this.task.conference.handleStreamAdded(stream);
            }
          }
        }
      }
    } catch (JSONException e) {
      // Nothing to do
    }
  }
}
