/*
 * Swaps a user's newer stream in for the older one on the video thread. It carries over the old
 * stream's listener and the connection's room, then registers the new stream through
 * addRemoteStream.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class ReplaceStreamTask
  implements Runnable
{
  public final ConferenceConnection connection;
  public final MilatroStream newStream;
  public final MilatroStream oldStream;

  public ReplaceStreamTask(ConferenceConnection connection, MilatroStream oldStream, MilatroStream newStream)
  {
    this.connection = connection;
    this.oldStream = oldStream;
    this.newStream = newStream;
  }

  public void run()
  {
    // When both streams have the same id, the old one is not closed, so no unsubscribe is sent for
    // it.
    if (!this.oldStream.getId().equals(this.newStream.getId()))
    {
      this.connection.closeStream(this.oldStream);
      this.connection.streamsById.remove(this.oldStream.getId());
    }
    this.newStream.setStreamListener(this.oldStream.getStreamListener());
    this.newStream.setRoom(this.connection.room);
    this.connection.addRemoteStream(this.newStream);
  }
}
