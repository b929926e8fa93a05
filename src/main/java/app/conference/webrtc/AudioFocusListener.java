/*
 * Responds to audio focus changes for a room by switching its audio controller back to the
 * preferred device whenever focus is gained. Focus losses leave audio routing as it is.
 */
package app.conference.webrtc;

import android.media.AudioManager;

import com.milatro.conference.MilatroRoom;

public class AudioFocusListener
    implements AudioManager.OnAudioFocusChangeListener {
    public final MilatroRoom room;

    public AudioFocusListener(MilatroRoom room) {
        this.room = room;
    }

    public void onAudioFocusChange(int focusChange) {
        // Positive codes 1 to 4 are the gain kinds of AudioManager focus change, and all take the
        // same action. Negative codes are losses, and they return without effect, as does any
        // other value.
        switch (focusChange) {
            default:
                return;
            case 4: {
                room.audioController.selectDevice(room.audioController.preferredDevice);
                return;
            }
            case 3: {
                room.audioController.selectDevice(room.audioController.preferredDevice);
                return;
            }
            case 2: {
                room.audioController.selectDevice(room.audioController.preferredDevice);
                return;
            }
            case 1:
                room.audioController.selectDevice(room.audioController.preferredDevice);
                return;
            case -1:
                return;
            case -2:
            case -3:
                return;
        }

    }
}
