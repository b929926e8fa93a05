// Stand-in for Android WebRTC's VideoTrack: a named track that keeps its sinks and sends them no frames.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
  final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

  VideoTrack(String id) {
    super(id);
  }

  public void addSink(VideoSink sink) {
    // Accepts null, unlike WebRTC, which throws for it.
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }
}
