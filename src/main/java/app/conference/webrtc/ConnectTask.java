/*
 * Starts a room connection at most once per attempt. It records the room, then goes on only from a
 * state other than uninitialized, connecting or connected. It marks the state connecting before
 * calling connectWithToken with the room's token.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroRoom;

public class ConnectTask implements Runnable {
  public final MilatroRoom room;
  public final ConferenceConnection conference;

  public ConnectTask(ConferenceConnection conference,
              MilatroRoom milatroRoom) {
    this.conference = conference;
    this.room = milatroRoom;
  }

  @Override
  public void run() {
    // The room is stored even when the task returns early below.
    conference.room = this.room;
    if (conference.state == ConferenceConnection.State.kUninitialized) {
      return;
    }
    boolean connectingOrConnected = conference.state == ConferenceConnection.State.kConnected || conference.state == ConferenceConnection.State.kConnecting;
    if (connectingOrConnected) {
      return;
    }
    conference.state = ConferenceConnection.State.kConnecting;

    conference.connectWithToken(this.room.getToken());
  }
}
