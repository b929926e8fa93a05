/*
 * Reports the server's answer to an unsubscribe sent by UnsubscribeTask. True as the first element
 * tells the room listener the stream was unsubscribed, and false reports an unsubscribe error.
 * Without a room or listener the answer goes nowhere, and any exception, such as a non-boolean
 * first element, is only printed.
 */
package app.conference.webrtc;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

import app.transport.async.http.socket.ResponseCallback;

public class UnsubscribeAckCallback implements ResponseCallback {
  public final UnsubscribeTask task;

  public UnsubscribeAckCallback(UnsubscribeTask task) {
    this.task = task;
  }

  @Override
  public void onResponse(JSONArray result) {
    try {
      boolean ack = result.getBoolean(0);
      if (this.task.conference.room != null) {
        MilatroRoomListener roomListener = this.task.conference.room.getRoomListener();
        if (roomListener != null) {
          if (ack) {
            roomListener.onStreamUnSubscribed(this.task.stream);
          } else {
            roomListener.onStreamUnSubscribeError(this.task.stream, new MilatroError("Unsubscribe stream failed."));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
