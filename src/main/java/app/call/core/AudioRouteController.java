/*
 * Keeps one call's audio route. start takes transient voice-call focus, puts the device in
 * communication mode and applies the preferred device. setSpeakerphoneOn changes the preference
 * and applies it, and release undoes all three. Each device change is reported to the listener
 * given to start.
 */
package app.call.core;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes a call's audio between the earpiece and the speakerphone while holding audio focus.
 */
public class AudioRouteController {

    public enum AudioDevice {
        EARPIECE, SPEAKER_PHONE
    }

    public interface CallManagerListener {
        void onAudioDeviceChanged(AudioDevice device, Set<AudioDevice> availableDevices);
    }

    public final AudioManager audioManager;
    /** The device audio goes back to when focus is regained. */
    public AudioDevice preferredDevice;
    /**
     * Set by start; null before start and again after release, which silences selectDevice.
     */
    private CallManagerListener listener;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    private AudioRouteController(Context context, boolean isVideoCall) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Video calls are watched on the screen, so they start on the speakerphone.
        preferredDevice = isVideoCall ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
    }

    public static AudioRouteController create(Context context, boolean isVideoCall) {
        return new AudioRouteController(context, isVideoCall);
    }

    public void start(CallManagerListener listener, AudioManager.OnAudioFocusChangeListener focusListener) {
        this.listener = listener;
        this.focusListener = focusListener;
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        selectDevice(preferredDevice);
    }

    public void setSpeakerphoneOn(boolean on) {
        preferredDevice = on ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        selectDevice(preferredDevice);
    }

    /**
     * Applies a device without touching preferredDevice, so a route chosen here lasts only until
     * setSpeakerphoneOn or the next start; both devices are always reported as available.
     */
    public void selectDevice(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (listener != null) {
            listener.onAudioDeviceChanged(device, EnumSet.allOf(AudioDevice.class));
        }
    }

    /** Gives up audio focus and routing. */
    public void release() {
        if (focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        // Resets the route and mode even if start was never called.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        listener = null;
    }
}
