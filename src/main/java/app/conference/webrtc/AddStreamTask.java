/*
 * Runnable that passes one remote stream to the conference's addRemoteStream when run, so the
 * addition can be posted and run later.
 */
package app.conference.webrtc;

import com.milatro.conference.MilatroStream;

public class AddStreamTask implements Runnable {
  public final ConferenceConnection conference;
  public final MilatroStream stream;

  public AddStreamTask(ConferenceConnection conference, MilatroStream milatroStream) {
    this.conference = conference;
    this.stream = milatroStream;
  }

  @Override
  public void run() {
    this.conference.addRemoteStream(this.stream);
  }
}
