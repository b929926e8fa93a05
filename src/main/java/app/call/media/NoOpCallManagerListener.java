/*
 * Audio router listener for outgoing calls that ignores its StartCallTask argument and every audio
 * device change it receives.
 */
package app.call.media;

import java.util.Set;

import app.call.core.AudioRouteController;

public class NoOpCallManagerListener implements AudioRouteController.CallManagerListener {
    public NoOpCallManagerListener(StartCallTask outerInstance) {
    }

    @Override
    public void onAudioDeviceChanged(AudioRouteController.AudioDevice currentDevice, Set<AudioRouteController.AudioDevice> availableDevices) {

    }
}
