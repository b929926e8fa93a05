/*
 * Tears down one stream on the video thread. It closes the stream and drops it from streamsById.
 * Only when this stream is still the one registered for its user does it clear the user entry and
 * tell the room listener.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class RemoveStreamTask
  implements Runnable
{
  public final ConferenceConnection connection;
  public final MilatroStream stream;

  public RemoveStreamTask(ConferenceConnection connection, MilatroStream stream)
  {
    this.connection = connection;
    this.stream = stream;
  }

  public void run()
  {
    // closeStream runs first, so the peer connection is disposed and the server is told even when
    // the user entry has already moved to a newer stream.
    this.connection.closeStream(this.stream);
    this.connection.streamsById.remove(this.stream.getId());
    MilatroStream currentStream = this.connection.streamsByUserId.get(this.stream.getUserId());
    // Only the stream currently registered for this user is dropped and reported
    if ((currentStream != null) && (currentStream.getId().equals(this.stream.getId())))
    {
      this.connection.streamsByUserId.remove(this.stream.getUserId());
      MilatroRoom room = this.connection.room;
      if (room != null)
      {
        MilatroRoomListener listener = room.getRoomListener();
        if (listener != null) {
          listener.onStreamRemoved(currentStream);
        }
      }
    }
  }
}
