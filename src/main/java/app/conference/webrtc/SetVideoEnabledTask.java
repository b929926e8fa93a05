/*
 * Enables or disables the shared video track with the flag as given, and does nothing while no
 * video track exists.
 */
package app.conference.webrtc;

public class SetVideoEnabledTask implements Runnable {
  public final boolean enabled;

  public SetVideoEnabledTask(ConferenceConnection conference, boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void run() {
    if (ConferenceConnection.videoTrack != null) {
      ConferenceConnection.videoTrack.setEnabled(this.enabled);
    }
  }
}
