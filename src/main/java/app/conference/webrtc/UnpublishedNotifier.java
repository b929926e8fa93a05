/*
 * Response callback that tells the room listener a stream was unpublished only when the first
 * result element is true. A false answer, or a missing room or listener, leads to no call, and any
 * exception while reading the result is printed and swallowed.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

import app.transport.async.http.socket.ResponseCallback;

public class UnpublishedNotifier implements ResponseCallback {
  public final ConferenceConnection conference;
  public final MilatroStream stream;

  public UnpublishedNotifier(ConferenceConnection conference, MilatroStream stream) {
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
            roomListener.onStreamUnPublished(this.stream);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
