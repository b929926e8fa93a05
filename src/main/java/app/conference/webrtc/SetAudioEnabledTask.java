package app.conference.webrtc;

/**
 * The conference argument is not kept. The task acts on the shared static audio track.
 */
public class SetAudioEnabledTask implements Runnable {
  public final boolean enabled;

  public SetAudioEnabledTask(ConferenceConnection conference, boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void run() {
    // The flag works as a mute flag: the track is enabled when it is false
    if (ConferenceConnection.audioTrack != null) {
      ConferenceConnection.audioTrack.setEnabled(!this.enabled);
    }
  }
}
