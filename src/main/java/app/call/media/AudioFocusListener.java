/*
 * Reacts to Android audio focus changes for the shared call audio router: every gain variant
 * reselects the router's preferred device, while every loss variant and any other code leave
 * routing unchanged.
 */
package app.call.media;

import android.media.AudioManager;

import com.milatro.call.MilatroCall;

import app.call.core.AudioRouteController;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
        AudioRouteController router = MilatroCall.audioRouter;
        // Nothing is done until a call task has created the router.
        if(router == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Losing focus, whether briefly, with ducking allowed or for good, falls through to a
            // plain break.
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // focus regained: route audio back to the preferred device
                router.selectDevice(router.preferredDevice);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                router.selectDevice(router.preferredDevice);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                router.selectDevice(router.preferredDevice);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                router.selectDevice(router.preferredDevice);
                break;
            default:
                break;
        }
    }
}
