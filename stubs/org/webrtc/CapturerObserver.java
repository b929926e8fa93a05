// Stand-in for Android WebRTC's CapturerObserver: what a capturer would hand its frames to.
package org.webrtc;

/**
 * No frame or start and stop callbacks, unlike WebRTC's observer.
 */
public interface CapturerObserver {
}
