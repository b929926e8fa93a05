/*
 * Handles the result of opening the signaling socket for a room. On failure it resets state and
 * may report an error. On success it sends a connection handshake and stores the socket as the
 * conference's signaling sender. It then wires seven server events to the conference's handlers
 * and sends the room token, whose reply goes to TokenResponseHandler.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transport.async.http.socket.ConnectCallback;
import app.transport.async.http.socket.SignalingConnection;

public class ConnectRoomCallback implements ConnectCallback {
  public final ConferenceConnection conference;
  /**
   * Token payload: its "secure" flag is copied into the handshake, and the whole object is sent as
   * the token message.
   */
  public final JSONObject tokenData;

  public ConnectRoomCallback(ConferenceConnection conference,
                      JSONObject tokenData) {
    this.conference = conference;
    this.tokenData = tokenData;
  }

  @Override
  public void onConnectResult(Exception exception, SignalingConnection connection) {
    // On socket failure, the listener hears of it only when the client is not in a conference. State goes
    // back to disconnected, so a later connect task can start again.
    if (exception != null) {
      exception.printStackTrace();
      this.conference.state = ConferenceConnection.State.kDisconnected;
      if (this.conference.client != null) {
        MilatroRoom room = this.conference.room;
        if (room != null) {
          MilatroRoomListener roomListener = room.getRoomListener();
          if (!this.conference.client.isInConference()) {
            if (roomListener != null) {
              roomListener.onRoomError(conference.room, new MilatroError(2000, "Connect room server failed."));
            }
          }
        }
      }
      return;
    }
    // A JSONException here, such as a missing "secure" key, is only printed; the handlers are
    // still registered and the token is still sent below.
    try {
      JSONObject params = new JSONObject();
      params.put("reconnect", true);
      params.put("secure", this.tokenData.getBoolean("secure"));
      params.put("force new connection", true);
      JSONArray args = new JSONArray();
      args.put(params);
      connection.send("connection", args, null);
      this.conference.logMessage("VC: Connection established!");
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
    }

    this.conference.signalingSender = connection;
    // Handlers are registered before the token goes out, so they are all in place by the time
    // TokenResponseHandler runs.
    connection.eventEmitter.on("onAddStream", conference.addStreamHandler);
    connection.eventEmitter.on("onSubscribeP2P", conference.subscribeP2PHandler);
    connection.eventEmitter.on("onPublishP2P", conference.publishP2PHandler);
    connection.eventEmitter.on("onDataStream", conference.dataStreamHandler);
    connection.eventEmitter.on("onRemoveStream", conference.removeStreamHandler);
    connection.eventEmitter.on("endCall", conference.disconnectHandler);
    connection.eventEmitter.on("signaling_message_erizo", conference.signalingHandler);
    this.conference.sendMessage("token", this.tokenData, new TokenResponseHandler(this));
  }
}
