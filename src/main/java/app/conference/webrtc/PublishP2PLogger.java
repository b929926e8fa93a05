/*
 * Event handler for the server's "onPublishP2P" event, as wired in ConnectRoomCallback; it only
 * writes a log line and ignores its arguments and callback.
 */
package app.conference.webrtc;

import org.json.JSONArray;

import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

public class PublishP2PLogger implements EventHandler {
  public final ConferenceConnection conference;

  public PublishP2PLogger(ConferenceConnection conference) {
    this.conference = conference;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback) {
    this.conference.logMessage("========== event: OnPublishP2P");
  }
}
