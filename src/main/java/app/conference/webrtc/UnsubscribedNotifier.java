/*
 * Response callback that tells the room listener a stream was unsubscribed only when the first
 * result element is true. A false answer, a missing room or a missing listener leads to no call,
 * and any exception while reading the result is printed and swallowed.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

import app.transport.async.http.socket.ResponseCallback;

public class UnsubscribedNotifier implements ResponseCallback {
  public final ConferenceConnection conference;
  public final MilatroStream stream;

  public UnsubscribedNotifier(ConferenceConnection conference, MilatroStream stream) {
    this.conference = conference;
    this.stream = stream;
  }

  @Override
  public void onResponse(JSONArray result) {
    try {
      boolean ack = result.getBoolean(0);
      if (ack) {
        if (this.conference.room != null) {
          MilatroRoomListener roomListener = this.conference.room.getRoomListener();
          if (roomListener != null) {
            roomListener.onStreamUnSubscribed(this.stream);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
