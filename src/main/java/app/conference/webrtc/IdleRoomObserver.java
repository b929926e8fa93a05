/*
 * Audio route listener whose constructor ignores the room and whose onAudioDeviceChanged does
 * nothing, so device changes are received and dropped.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroRoom;

import java.util.Set;

import app.call.core.AudioRouteController;

public class IdleRoomObserver implements AudioRouteController.CallManagerListener {

  public IdleRoomObserver(MilatroRoom room) {
  }

  @Override
  public void onAudioDeviceChanged(AudioRouteController.AudioDevice device, Set<AudioRouteController.AudioDevice> availableDevices) {
  }
}
