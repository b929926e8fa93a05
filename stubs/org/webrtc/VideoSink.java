// Stand-in for Android WebRTC's VideoSink: something a video track would draw into.
package org.webrtc;

/**
 * No onFrame method, which WebRTC's sink has.
 */
public interface VideoSink {
}
