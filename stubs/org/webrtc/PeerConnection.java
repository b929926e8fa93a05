// Stand-in for Android WebRTC's PeerConnection: negotiates in-process on its own thread and connects over 127.0.0.1 host candidates.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sets every description at once and never calls onSetFailure, where WebRTC's PeerConnection
 * checks the SDP and can refuse it. The ICE state goes from CHECKING straight to CONNECTED as soon
 * as both descriptions are set and any remote candidate is known, with no connectivity check, and
 * it never becomes COMPLETED, FAILED or DISCONNECTED. onSignalingChange, onRenegotiationNeeded and
 * onAddTrack are never called, though WebRTC calls them as descriptions and streams change.
 */
public class PeerConnection {
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "webrtc-signaling");
    thread.setDaemon(true);
    return thread;
  });
  private static final AtomicInteger PORTS = new AtomicInteger(50000);
  private static final long BYTES_PER_SECOND = 4000;
  private static final List<String> DIRECTIONS = List.of("sendrecv", "sendonly", "recvonly", "inactive");

  private final Observer observer;
  private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
  private final long sessionId = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
  // Touched only on the signaling thread.
  private final List<IceCandidate> localCandidates = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private int version;
  private String ufrag = newUfrag();
  private String gatheredUfrag;
  private String remoteUfrag;
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private volatile boolean remoteCandidate;
  private volatile IceConnectionState iceState = IceConnectionState.NEW;
  private volatile long connectedAt;
  private volatile long closedAt;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    run(() -> {
      if ("true".equals(constraints.find("IceRestart"))) {
        ufrag = newUfrag();
      }
      List<Section> sections = new ArrayList<>();
      for (String kind : List.of("audio", "video")) {
        boolean send = hasTrack(kind);
        String wanted = constraints.find(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
        boolean receive = wanted == null ? send : wanted.equals("true");
        if (send || receive) {
          sections.add(new Section(kind, kind, direction(send, receive)));
        }
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    run(() -> {
      SessionDescription remote = remoteDescription;
      if (remote == null || remote.type != SessionDescription.Type.OFFER) {
        sdpObserver.onCreateFailure("no remote offer to answer");
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (Section offered : parse(remote.description)) {
        boolean send = hasTrack(offered.kind) && !offered.direction.equals("sendonly") && !offered.direction.equals("inactive");
        boolean receive = offered.direction.startsWith("send");
        sections.add(new Section(offered.kind, offered.mid, direction(send, receive)));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    run(() -> {
      localDescription = description;
      sdpObserver.onSetSuccess();
      if (!ufrag.equals(gatheredUfrag)) {
        gather(parse(description.description));
      }
      maybeConnect();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    run(() -> {
      List<Section> sections = parse(description.description);
      String newUfrag = sections.isEmpty() ? null : sections.get(0).ufrag;
      // A remote ICE restart makes the answer restart too.
      if (description.type == SessionDescription.Type.OFFER && remoteUfrag != null && !Objects.equals(remoteUfrag, newUfrag)) {
        ufrag = newUfrag();
      }
      remoteUfrag = newUfrag;
      remoteDescription = description;
      for (Section section : sections) {
        remoteCandidate |= section.candidate;
      }
      updateRemoteStreams(sections);
      sdpObserver.onSetSuccess();
      maybeConnect();
    });
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public boolean addStream(MediaStream stream) {
    return localStreams.add(stream);
  }

  public void removeStream(MediaStream stream) {
    localStreams.remove(stream);
  }

  /**
   * Ignores the candidate's content and only records that the remote side has one, where WebRTC
   * parses it and hands it to ICE.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (iceState == IceConnectionState.CLOSED) {
      return false;
    }
    remoteCandidate = true;
    run(this::maybeConnect);
    return true;
  }

  public IceConnectionState iceConnectionState() {
    return iceState;
  }

  /** Reports "RTCTransport_audio_1" with bytesReceived growing with the time connected. */
  public void getStats(RTCStatsCollectorCallback callback) {
    SIGNALING.execute(() -> {
      long end = closedAt != 0 ? closedAt : System.currentTimeMillis();
      long bytes = connectedAt == 0 ? 0 : Math.max(0, end - connectedAt) * BYTES_PER_SECOND / 1000;
      Map<String, Object> members = new HashMap<>();
      members.put("bytesReceived", BigInteger.valueOf(bytes));
      Map<String, RTCStats> stats = new HashMap<>();
      // The only entry, while WebRTC's report also holds codec, candidate, track and other stats
      // objects.
      stats.put("RTCTransport_audio_1", new RTCStats(members));
      callback.onStatsDelivered(new RTCStatsReport(stats));
    });
  }

  public void dispose() {
    synchronized (this) {
      if (iceState == IceConnectionState.CLOSED) {
        return;
      }
      iceState = IceConnectionState.CLOSED;
      closedAt = System.currentTimeMillis();
    }
    SIGNALING.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
  }

  private void run(Runnable task) {
    SIGNALING.execute(() -> {
      if (iceState != IceConnectionState.CLOSED) {
        task.run();
      }
    });
  }

  private void gather(List<Section> sections) {
    gatheredUfrag = ufrag;
    localCandidates.clear();
    int port = PORTS.getAndIncrement();
    for (int i = 0; i < sections.size(); i++) {
      IceCandidate candidate = new IceCandidate(sections.get(i).mid, i,
          "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag);
      localCandidates.add(candidate);
      observer.onIceCandidate(candidate);
    }
    // Only COMPLETE is ever reported, where WebRTC reports GATHERING first and gathers from the
    // device's network interfaces.
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  private void maybeConnect() {
    if (localDescription == null || remoteDescription == null || !remoteCandidate) {
      return;
    }
    if (advance(IceConnectionState.NEW, IceConnectionState.CHECKING)) {
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      connectedAt = System.currentTimeMillis();
      if (advance(IceConnectionState.CHECKING, IceConnectionState.CONNECTED)) {
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      }
    }
  }

  private synchronized boolean advance(IceConnectionState from, IceConnectionState to) {
    if (iceState != from) {
      return false;
    }
    iceState = to;
    return true;
  }

  private void updateRemoteStreams(List<Section> sections) {
    Map<String, MediaStream> next = new LinkedHashMap<>();
    for (Section section : sections) {
      for (String msid : section.msids) {
        String[] ids = msid.trim().split("\\s+");
        MediaStream stream = next.computeIfAbsent(ids[0], MediaStream::new);
        String trackId = ids.length > 1 ? ids[1] : ids[0] + section.kind;
        if (section.kind.equals("audio")) {
          stream.addTrack(new AudioTrack(trackId));
        } else if (section.kind.equals("video")) {
          stream.addTrack(new VideoTrack(trackId));
        }
      }
    }
    Map<String, MediaStream> previous = new HashMap<>(remoteStreams);
    remoteStreams.clear();
    for (MediaStream stream : next.values()) {
      MediaStream old = previous.remove(stream.id);
      if (old != null && trackIds(old).equals(trackIds(stream))) {
        remoteStreams.put(old.id, old);
        continue;
      }
      if (old != null) {
        observer.onRemoveStream(old);
      }
      remoteStreams.put(stream.id, stream);
      observer.onAddStream(stream);
    }
    for (MediaStream old : previous.values()) {
      observer.onRemoveStream(old);
    }
  }

  private static List<String> trackIds(MediaStream stream) {
    List<String> ids = new ArrayList<>();
    stream.audioTracks.forEach(track -> ids.add("audio " + track.id));
    stream.videoTracks.forEach(track -> ids.add("video " + track.id));
    return ids;
  }

  private boolean hasTrack(String kind) {
    for (MediaStream stream : localStreams) {
      if (!tracks(stream, kind).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static List<? extends MediaStreamTrack> tracks(MediaStream stream, String kind) {
    return kind.equals("audio") ? stream.audioTracks : kind.equals("video") ? stream.videoTracks : List.of();
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static String newUfrag() {
    return String.format("%08x", ThreadLocalRandom.current().nextInt());
  }

  /** One m= line per section, with a=msid lines for the local tracks sent and a=candidate lines once gathered. */
  private String write(List<Section> sections) {
    // Writes no fingerprint, codec map or DTLS setup lines, which WebRTC's SDP carries.
    StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (Section section : sections) {
      sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(section.kind.equals("audio") ? 111 : 96)
          .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid)
          .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-options:trickle\r\na=").append(section.direction).append("\r\n");
      if (section.direction.startsWith("send")) {
        for (MediaStream stream : localStreams) {
          for (MediaStreamTrack track : tracks(stream, section.kind)) {
            sdp.append("a=msid:").append(stream.id).append(' ').append(track.id).append("\r\n");
          }
        }
      }
      if (ufrag.equals(gatheredUfrag)) {
        for (IceCandidate candidate : localCandidates) {
          if (candidate.sdpMid.equals(section.mid)) {
            sdp.append("a=").append(candidate.sdp).append("\r\n");
          }
        }
      }
    }
    return sdp.toString();
  }

  private static List<Section> parse(String sdp) {
    List<Section> sections = new ArrayList<>();
    Section section = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String kind = line.substring(2).split(" ")[0];
        section = new Section(kind, kind, "sendrecv");
        sections.add(section);
      } else if (section != null && line.startsWith("a=")) {
        String attribute = line.substring(2);
        if (attribute.startsWith("mid:")) {
          section.mid = attribute.substring(4);
        } else if (attribute.startsWith("msid:")) {
          section.msids.add(attribute.substring(5));
        } else if (attribute.startsWith("candidate:")) {
          section.candidate = true;
        } else if (attribute.startsWith("ice-ufrag:")) {
          section.ufrag = attribute.substring(10);
        } else if (DIRECTIONS.contains(attribute)) {
          section.direction = attribute;
        }
      }
    }
    return sections;
  }

  private static final class Section {
    final String kind;
    String mid;
    String direction;
    String ufrag;
    boolean candidate;
    final List<String> msids = new ArrayList<>();

    Section(String kind, String mid, String direction) {
      this.kind = kind;
      this.mid = mid;
      this.direction = direction;
    }
  }

  public static class IceServer {
    final String url;
    final String username;
    final String password;

    public IceServer(String url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
    }
  }

  public static class RTCConfiguration {
    public BundlePolicy bundlePolicy;
    public RtcpMuxPolicy rtcpMuxPolicy;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public TcpCandidatePolicy tcpCandidatePolicy;
    final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public enum BundlePolicy {
    BALANCED, MAXCOMPAT
  }

  public enum RtcpMuxPolicy {
    REQUIRE
  }

  public enum ContinualGatheringPolicy {
    GATHER_CONTINUALLY
  }

  public enum TcpCandidatePolicy {
    DISABLED
  }

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  /**
   * Lacks NEW and GATHERING, which WebRTC's enum also has.
   */
  public enum IceGatheringState {
    COMPLETE
  }

  /**
   * Empty, while WebRTC's has STABLE and the offer and answer states.
   */
  public enum SignalingState {
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
  }
}
