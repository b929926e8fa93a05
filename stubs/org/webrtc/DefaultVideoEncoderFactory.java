// Stand-in for Android WebRTC's DefaultVideoEncoderFactory: encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
  }
}
