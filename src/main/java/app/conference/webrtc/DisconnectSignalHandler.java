/*
 * Handles the server's disconnect event by passing the argument list to the connection's
 * logMessage. It changes no state, closes no streams and does not use the reply callback.
 */
package app.conference.webrtc;

import org.json.JSONArray;

import app.common.util.text.ConstraintUtil;
import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

public class DisconnectSignalHandler
  implements EventHandler
{
  public final ConferenceConnection connection;

  public DisconnectSignalHandler(ConferenceConnection connection)
  {
    this.connection = connection;
  }

  @Override
  public void onEvent(JSONArray args, ResponseCallback callback)
  {
    this.connection.logMessage(ConstraintUtil.startMessage("OnDisconnect: ").append(args.toString()).toString());
  }
}
