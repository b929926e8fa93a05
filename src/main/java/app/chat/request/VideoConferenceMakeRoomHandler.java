/*
 * Handles the make-room reply: the room held in MilatroClient.roomRequests under requestId is
 * removed and opened. openRoom is shared with the join-room reply and sends a nonzero code to the
 * room's listener. On code 0 it sets the room's id and token and gives it a new
 * ConferenceConnection with its video thread started. It then registers the room in the client's
 * rooms and posts a ConnectTask to that session's handler.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONException;

import app.chat.protocol.CallRequest;
import app.conference.webrtc.ConferenceConnection;
import app.conference.webrtc.ConnectTask;

/**
 * Handles the make-room reply: the room waits in MilatroClient.roomRequests under the request id.
 */
public class VideoConferenceMakeRoomHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            // Removed so each pending room is opened by one reply only.
            MilatroRoom room = MilatroClient.roomRequests.remove(r.getInt("requestId"));
            if (room != null) {
                openRoom(milatroClient, room, r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the room gets its id, its conference token and a session whose video thread
     * connects it to the room link; a failure goes to the room's listener.
     */
    static void openRoom(MilatroClient milatroClient, MilatroRoom room, CallRequest r) throws JSONException {
        int code = r.getInt("r");
        if (code != 0) {
            MilatroRoomListener listener = room.getRoomListener();
            if (listener != null) {
                listener.onRoomError(room, new MilatroError(code, r.getString("message", "")));
            }
            return;
        }
        room.setRoomId(r.getInt("roomId"));
        room.setToken(r.getString("token"));
        ConferenceConnection session = new ConferenceConnection(milatroClient);
        session.initVideoThread();
        room.setSession(session);
        // Registered under the new id before connecting, so a later join-room reply for this id
        // finds the room.
        milatroClient.getRooms().put(room.getId(), room);
        session.handler.post(new ConnectTask(session, room));
    }
}
