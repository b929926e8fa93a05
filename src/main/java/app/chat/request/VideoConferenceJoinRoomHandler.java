/*
 * Handles the join-room reply by finding the room under roomId in the client's rooms and opening
 * it with VideoConferenceMakeRoomHandler.openRoom; an unknown roomId is ignored.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;

import org.json.JSONException;

import app.chat.protocol.CallRequest;

/**
 * Handles the join-room reply: joinRoom registered the room under its id before sending.
 */
public class VideoConferenceJoinRoomHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            // A failure code arrives here too, and openRoom passes it to the room's listener.
            MilatroRoom room = milatroClient.getRooms().get(r.getInt("roomId"));
            if (room != null) {
                VideoConferenceMakeRoomHandler.openRoom(milatroClient, room, r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
