/*
 * Fallback response callback for replies with no specific handler; it logs the whole result array
 * and takes no other action.
 */
package app.conference.webrtc;

import org.json.JSONArray;

import app.transport.async.http.socket.ResponseCallback;

public class UnhandledResponseLogger implements ResponseCallback {
  public final ConferenceConnection conference;

  public UnhandledResponseLogger(ConferenceConnection conference) {
    this.conference = conference;
  }

  @Override
  public void onResponse(JSONArray result) {
    this.conference.logMessage("VCConnector: No one interested in response: " + result.toString());
  }
}
