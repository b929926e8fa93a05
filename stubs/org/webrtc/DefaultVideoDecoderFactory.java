// Stand-in for Android WebRTC's DefaultVideoDecoderFactory: decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
  }
}
