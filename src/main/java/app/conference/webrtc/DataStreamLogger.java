/*
 * Event handler for the server's "onDataStream" event, as wired in ConnectRoomCallback; it only
 * writes a log line and ignores its arguments and callback.
 */
package app.conference.webrtc;

import org.json.JSONArray;

import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

public class DataStreamLogger implements EventHandler {
  public final ConferenceConnection conference;

  public DataStreamLogger(ConferenceConnection conference) {
    this.conference = conference;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback) {
    this.conference.logMessage("========== event: OnDataStream");
  }
}
