package app.conference.webrtc;

import org.json.JSONArray;

import app.common.util.text.ConstraintUtil;
import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;

/**
 * Only logs the payload. No stream or connection state changes, and the response callback is never
 * invoked.
 */
public class DisconnectSignalHandler
  implements EventHandler
{
  public final ConferenceConnection connection;

  public DisconnectSignalHandler(ConferenceConnection paramConferenceConnection)
  {
    this.connection = paramConferenceConnection;
  }

  @Override
  public void onEvent(JSONArray paramJSONArray, ResponseCallback paramResponseCallback)
  {
    this.connection.logMessage(ConstraintUtil.startMessage("OnDisconnect: ").append(paramJSONArray.toString()).toString());
  }
}
