/*
 * Audio router listener used when answering; it ignores the AnswerCallTask passed in and every
 * audio device change it receives.
 */
package app.call.media;

import java.util.Set;

import app.call.core.AudioRouteController;

public class NoOpCallManagerStateListener implements AudioRouteController.CallManagerListener {
    public NoOpCallManagerStateListener(AnswerCallTask outerInstance) {
    }

    @Override
    public void onAudioDeviceChanged(AudioRouteController.AudioDevice currentDevice, Set<AudioRouteController.AudioDevice> availableDevices) {

    }

}
