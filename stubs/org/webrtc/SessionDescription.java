// Stand-in for Android WebRTC's SessionDescription: a type and the SDP text.
package org.webrtc;

public class SessionDescription {
  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }

  public enum Type {
    OFFER, PRANSWER, ANSWER
  }
}
