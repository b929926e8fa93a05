/*
 * Drives WebRTC media for a conference room. It builds the shared peer connection factory and the
 * local audio/video stream, opens one peer connection per published or subscribed stream, and
 * sends signaling requests through the current SignalingConnection. Media objects live in static
 * fields, so one initMedia call serves every instance, guarded by lock and the initialized flag.
 * Each peer connection gets a PeerObserver and SdpHandler pair, and their callbacks post tasks
 * onto the single VideoThread handler in this order: ICE gathering completes, then
 * CreateOfferTask, SetLocalDescriptionTask, SendOfferTask, and finally an ack callback that sends
 * the SDP. initVideoThread must run before any of this, because handler starts null.
 */
package app.conference.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.common.util.text.ConstraintUtil;
import app.network.async.AppConfig;
import app.network.async.future.Deferred;
import app.network.async.http.ConnectionManager;
import app.network.async.http.signaling.ConnectFlow;
import app.transport.async.http.socket.EventHandler;
import app.transport.async.http.socket.ResponseCallback;
import app.transport.async.http.socket.SignalingConnection;
import app.network.async.http.signaling.SignalingSession;
import app.network.async.http.signaling.SignalingUrl;

public class ConferenceConnection {
  /**
   * Process-wide WebRTC objects shared by all instances. initMedia fills them, and
   * createPublishConnection reads peerConnectionFactory and localStream without checking, so
   * initMedia must have run first.
   */
  public static PeerConnectionFactory peerConnectionFactory = null;
  public static MediaStream localStream = null;
  public static VideoSource videoSource = null;
  public static AudioSource audioSource = null;
  public static VideoTrack videoTrack = null;
  public static AudioTrack audioTrack = null;
  public static VideoCapturer videoCapturer = null;
  /**
   * Set under lock just before initMedia, so concurrent addRemoteStream calls build the shared
   * media only once.
   */
  public static boolean initialized = false;
  public EglBase eglBase;
  public EglBase.Context eglBaseContext;
  public SurfaceTextureHelper surfaceTextureHelper;
  public MilatroRoom room;
  public MilatroClient client;
  public Context context;
  /**
   * Guards the creation of handler and the initialized check-and-set.
   */
  public Object lock = new Object();
  /**
   * Looper of the VideoThread. Every task in this package is posted here, so they run one at a
   * time in the order they were posted.
   */
  public Handler handler = null;
  /**
   * Starts as kUninitialized, and initVideoThread moves it to kDisconnected.
   */
  public volatile State state = State.kUninitialized;
  /**
   * Null until a signaling connection is set. While it is null, sendMessage and sendRequest drop
   * their messages without error.
   */
  public volatile SignalingConnection signalingSender = null;
  /**
   * Filled by addIceServers and passed to every peer connection created here.
   */
  public volatile ArrayList<PeerConnection.IceServer> iceServers = new ArrayList();
  public boolean autoSubscribe = true;
  /** Whether the shared capturer shows the front camera; findCapturer prefers it. */
  public boolean frontCamera = true;
  /**
   * streamsByUserId holds at most one stream per user and decides replacement in
   * handleStreamAdded. streamsByServerId is keyed by the id the server assigns on publish (see
   * PublishAckCallback). streamsById is looked up by RemoveStreamSignalHandler and
   * SignalingMessageHandler.
   */
  public ConcurrentHashMap<String, MilatroStream> streamsById = new ConcurrentHashMap();
  public ConcurrentHashMap<String, MilatroStream> streamsByUserId = new ConcurrentHashMap();
  public ConcurrentHashMap<String, MilatroStream> streamsByServerId = new ConcurrentHashMap();
  /**
   * Handlers for incoming signaling events, each holding a reference to this connection.
   */
  public EventHandler addStreamHandler = new StreamAddedHandler(this);
  public EventHandler subscribeP2PHandler = new SubscribeP2PLogger(this);
  public EventHandler publishP2PHandler = new PublishP2PLogger(this);
  public EventHandler dataStreamHandler = new DataStreamLogger(this);
  public EventHandler removeStreamHandler = new RemoveStreamSignalHandler(this);
  public EventHandler disconnectHandler = new DisconnectSignalHandler(this);
  public EventHandler signalingHandler = new SignalingMessageHandler(this);

  /**
   * Only stores the client and its context. initVideoThread must be called before any stream work.
   */
  public ConferenceConnection(MilatroClient client) {
    this.client = client;
    this.context = client.getContext();
  }

  /**
   * Creates the VideoThread on the first call only. Later calls reuse the existing handler but
   * still reset state to kDisconnected.
   */
  public void initVideoThread() {
    synchronized (this.lock) {
      if (this.handler == null) {
        HandlerThread thread = new HandlerThread("VideoThread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
      }
    }
    this.state = State.kDisconnected;
  }

  /**
   * Registers the stream as its user's current one, replacing any earlier entry. If the stream
   * already has media, the listener is told at once. Otherwise a subscriber peer connection is
   * built, and createSubscriberOffer starts the offer sequence, which continues through the
   * PeerObserver and SdpHandler callbacks.
   */
  public void addRemoteStream(MilatroStream stream) {
    this.streamsByUserId.put(stream.getUserId(), stream);
    if (stream.getMediaStream() != null) {
      notifyMediaAvailable(stream);
      return;
    }
    // Passing false makes this a subscriber handler, so its mode is subscribe and onAddStream will
    // deliver the remote media.
    SdpHandler sdpHandler = new SdpHandler(stream, false);
    PeerObserver observer = new PeerObserver(sdpHandler, stream);
    // Uses the static factory, which initMedia makes, as PublishTask does, when no publish made it.
    synchronized (this.lock) {
      if (!initialized) {
        initialized = true;
        initMedia(stream, 0);
      }
    }
    stream.createSubscriberOffer(peerConnectionFactory.createPeerConnection(this.iceServers, createMediaConstraints(), observer), observer.sdpHandler);
  }

  /**
   * Marks the stream as closing at once, but defers the actual close to the video thread, so it
   * runs after any tasks already queued for that stream.
   */
  public void scheduleStreamRemoval(MilatroStream stream) {
    stream.setClosing();
    this.handler.post(new RemoveStreamTask(this, stream));
  }

  /**
   * Does nothing when the stream has no listener yet.
   */
  public void notifyMediaAvailable(MilatroStream stream) {
    MilatroStream.MilatroStreamListener listener = stream.getStreamListener();
    if (listener != null) {
      listener.onStreamMediaAvailable(stream);
    }
  }

  /**
   * The first stream from a user is only announced to the room listener, and only when both room
   * and listener exist. A later stream from the same user is swapped in on the video thread by
   * ReplaceStreamTask, which keeps the old stream's listener.
   */
  public void handleStreamAdded(MilatroStream stream) {
    MilatroStream currentStream = this.streamsByUserId.get(stream.getUserId());
    MilatroRoomListener listener;
    if (currentStream == null) {
      if (this.room != null) {
        listener = this.room.getRoomListener();
        if (listener != null) {
          stream.setRoom(this.room);
          listener.onStreamAdded(stream);
        }
      }
    }
    else {
      this.handler.post(new ReplaceStreamTask(this, currentStream, stream));
    }
  }

  /**
   * Static, but it needs the static factory and localStream from initMedia. The handler is built
   * with publish set to true, so SdpHandler uses mode publish and PeerObserver ignores remote
   * media. The local stream is attached before the offer is started.
   */
  public static void createPublishConnection(ConferenceConnection conference, MilatroStream stream) {
    MediaConstraints constraints = conference.createMediaConstraints();
    SdpHandler sdpHandler = conference.new SdpHandler(stream, true);
    PeerObserver observer = conference.new PeerObserver(sdpHandler, stream);
    PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(conference.iceServers, constraints, observer);
    peerConnection.addStream(localStream);
    stream.createPublisherOffer(peerConnection, observer.sdpHandler);
  }

  /**
   * Returns a new constraints object on each call, so no two peer connections share or duplicate
   * these optional entries.
   */
  public MediaConstraints createMediaConstraints() {
    MediaConstraints constraints = new MediaConstraints();
    ConstraintUtil.addConstraint("RtpDataChannels", "true", constraints.optional);
    ConstraintUtil.addConstraint("EnableDtlsSrtp", "true", constraints.optional);
    ConstraintUtil.addConstraint("DtlsSrtpKeyAgreement", "true", constraints.optional);
    return constraints;
  }

  /**
   * A null stream is ignored. Disposing peerConnection and setting it to null makes
   * CreateOfferTask and SetLocalDescriptionTask stop for this stream if they run later. The server
   * is then told by stream id, with unpublish for local streams or unsubscribe for remote ones,
   * and the reply goes to the matching notifier.
   */
  public void closeStream(MilatroStream stream) {
    if (stream == null) {
      return;
    }
    if (stream.peerConnection != null) {
      stream.peerConnection.dispose();
      stream.peerConnection = null;
    }
    if (stream.getLocalView() != null) {
      stream.getLocalView().release();
    }
    stream.setDestroyed();
    if (stream.isLocal()) {
      sendMessage("unpublish", stream.getId(), new UnpublishedNotifier(this, stream));
    } else {
      sendMessage("unsubscribe", stream.getId(), new UnsubscribedNotifier(this, stream));
    }
  }

  public void logMessage(String message) {
    return;
  }

  /**
   * Builds all shared media: an EGL context, a factory whose codecs are bound to that context, an
   * audio track with echo cancellation and noise suppression, and, when a camera is found, a
   * capturing video track. quality picks the capture size: 0 or any unknown value gives 800x480, 1
   * gives 1280x720, and 2 gives 1920x1080, all requested at 30 frames per second. addRemoteStream
   * guards the call with initialized, since each call overwrites the static fields.
   */
  public final void initMedia(MilatroStream stream, int quality) {
    int height = 480; // default
    int width = 800;

    this.eglBase = EglBase.create();
    this.eglBaseContext = this.eglBase.getEglBaseContext();
    PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(this.context.getApplicationContext()).createInitializationOptions();
    // PeerConnectionFactory.initialize must run before the factory is built.
    PeerConnectionFactory.initialize(initializationOptions);
    DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(this.eglBaseContext, true, false);
    DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(this.eglBaseContext);
    peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();

    switch (quality) {
      case 1:
        height = 720;
        width = 1280;
        break;
      case 2:
        height = 1080;
        width = 1920;
        break;
    }

    MediaConstraints constraints = new MediaConstraints();
    ConstraintUtil.addConstraint("googEchoCancellation2", "true", constraints.optional);
    ConstraintUtil.addConstraint("googNoiseSuppression", "true", constraints.optional);
    localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

    audioSource = peerConnectionFactory.createAudioSource(constraints);
    audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
    localStream.addTrack(audioTrack);
    // Camera2 is used where the device supports it. Otherwise the older Camera1 API is used,
    // capturing to a texture.
    if (Camera2Enumerator.isSupported(this.context.getApplicationContext())) {
      videoCapturer = findCapturer(new Camera2Enumerator(this.context.getApplicationContext()));
    } else {
      videoCapturer = findCapturer(new Camera1Enumerator(true));
    }

    // Without a camera the stream carries audio alone.
    if (videoCapturer != null) {
      // The capturer feeds frames into videoSource on its own CaptureThread, through the shared
      // EGL context.
      surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBaseContext);
      videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
      videoCapturer.initialize(surfaceTextureHelper, this.context, videoSource.getCapturerObserver());
      videoCapturer.startCapture(width, height, 30);
      videoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
      videoTrack.setEnabled(true);
      localStream.addTrack(videoTrack);
    }
  }

  /**
   * Returns the first front-facing device that yields a capturer, else the first other device that
   * does, else null. Devices whose createCapturer returns null are skipped.
   */
  public final VideoCapturer findCapturer(CameraEnumerator enumerator) {
    String[] devices = enumerator.getDeviceNames();

    // First, try to find front facing camera
    for (String dev : devices) {
      if (enumerator.isFrontFacing(dev)) {
        VideoCapturer videoCapturer = enumerator.createCapturer(dev, null);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    // Front facing camera not found, try something else
    for (String dev : devices) {
      if (!enumerator.isFrontFacing(dev)) {
        VideoCapturer videoCapturer = enumerator.createCapturer(dev, null);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    return null;
  }

  public final void connectWithToken(String token) {
    JSONObject json;
    if (token == null) {
      return;
    }

    String decoded = null;
    try {
      decoded = new String(Base64.decode(token.getBytes(), Base64.DEFAULT), "UTF-8");
      new StringBuilder().append("VC token decoded: ").append(decoded).toString();
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      ConstraintUtil.startMessage("Failed to decode token: ").append(e.getMessage()).toString();
    }

    if (decoded == null) {
      return;
    }

    try {
      json = new JSONObject(decoded);
      String host = json.getString("host");
      if (!host.startsWith("https://")) {
        host = "https://" + host;
      }

      // ConnectionManager is created lazily, as a single process-wide instance, on first use.
      if (ConnectionManager.instance == null) {
        ConnectionManager.instance = new ConnectionManager(AppConfig.instance);
      }

      ConnectionManager instance = ConnectionManager.instance;
      ConnectRoomCallback callback = new ConnectRoomCallback(this, json);
      SignalingUrl url = new SignalingUrl(host);
      Deferred deferred = new Deferred();
      SignalingSession session = new SignalingSession(instance, url);
      ConnectFlow connectFlow = new ConnectFlow(url, callback, deferred, session);
      // The SignalingConnection carrying the ConnectFlow is queued on the session before connect
      // is called.
      session.pendingConnections.add(new SignalingConnection(session, "", connectFlow));
      session.connect(deferred);
    } catch (JSONException e) {

    }
  }

  /**
   * Sends one event whose argument list holds only data. Without a sender the message is dropped,
   * and a null callback is replaced by UnhandledResponseLogger.
   */
  public void sendMessage(String eventName, Object data, ResponseCallback callback) {
    if (callback == null) {
      callback = new UnhandledResponseLogger(this);
    }

    if (this.signalingSender == null) {
      return;
    }

    JSONArray args = new JSONArray();
    args.put(data);
    this.signalingSender.send(eventName, args, callback);
  }

  /**
   * Sends a two-element argument list: data, then either data2 or, when data2 is null, the string
   * "null" rather than a JSON null. For example, sendRequest("publish", state, null, cb) sends
   * [state, "null"]. Unlike sendMessage, a null callback is passed on unchanged.
   */
  public void sendRequest(String eventName, JSONObject data, JSONObject data2, ResponseCallback callback) {
    if (this.signalingSender == null) {
      return;
    }

    JSONArray args = new JSONArray();
    args.put(data);
    if (data2 != null) {
      args.put(data2);
    } else {
      args.put("null");
    }

    this.signalingSender.send(eventName, args, callback);
  }

  /**
   * Appends to iceServers without removing duplicates. Each entry needs a url, while username and
   * credential default to empty strings. An entry that is not an object or lacks url is skipped
   * after its stack trace is printed, and the loop continues with the rest.
   */
  public final void addIceServers(JSONArray iceServers) {
    for (int i = 0; i < iceServers.length(); i++) {
      try {
        JSONObject jsonObject = iceServers.getJSONObject(i);
        String url = jsonObject.getString("url");
        String username = jsonObject.optString("username", "");
        String credential = jsonObject.optString("credential", "");
        PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, credential);
        this.iceServers.add(iceServer);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public static enum State {
    kUninitialized, kDisconnected, kConnecting, kConnectingWaitingForToken, kConnected, kDisconnecting;

    private State() {

    }
  }

  /**
   * Receives WebRTC callbacks for one stream's peer connection. Only stream arrival and ICE
   * gathering completion are acted on.
   */
  private class PeerObserver implements PeerConnection.Observer {
    public ConferenceConnection.SdpHandler sdpHandler;
    public MilatroStream stream;

    public PeerObserver(ConferenceConnection.SdpHandler sdpHandler, MilatroStream stream) {
      this.sdpHandler = sdpHandler;
      this.stream = stream;
    }

    /**
     * Publisher handlers ignore incoming media. A remote stream with no audio and no video tracks
     * is also ignored, so the listener only hears about streams that carry media.
     */
    public void onAddStream(MediaStream mediaStream) {
      if ((this.sdpHandler.stream != null) && (this.sdpHandler.stream.isLocal())) {
        return;
      }
      ConferenceConnection.this.logMessage("============= on stream media available");
      if ((mediaStream.videoTracks.size() > 0) || (mediaStream.audioTracks.size() > 0)) {
        if (this.stream != null) {
          this.stream.setMediaStream(mediaStream);
          ConferenceConnection.this.notifyMediaAvailable(this.stream);
        }
      }
    }

    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

    }

    public void onDataChannel(DataChannel dataChannel) {

    }

    public void onIceCandidate(IceCandidate candidate) {

    }

    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {

    }

    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    /**
     * Offer creation waits for gathering to finish. The flag set here also lets
     * SetLocalDescriptionTask keep the resulting description.
     */
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      if (newState == PeerConnection.IceGatheringState.COMPLETE) {
        this.sdpHandler.iceGatheringComplete = true;
        this.sdpHandler.conference.handler.post(new CreateOfferTask(this.sdpHandler));
      }
    }

    public void onRemoveStream(MediaStream mediaStream) {

    }

    public void onRenegotiationNeeded() {

    }

    public void onSignalingChange(PeerConnection.SignalingState newState) {

    }
  }

  /**
   * SDP state for one peer connection, shared by the offer tasks. WebRTC callbacks are moved onto
   * the video thread, so the posted tasks run one after another.
   */
  class SdpHandler implements SdpObserver {
    // Owning connection, used by the tasks that receive this handler
    public final ConferenceConnection conference = ConferenceConnection.this;
    public boolean iceGatheringComplete = false;
    /**
     * Set by SetLocalDescriptionTask once ICE gathering is complete. SendOfferTask sends nothing
     * while it is null, and the ack callbacks read its SDP.
     */
    public SessionDescription localDescription = null;
    /**
     * Used by SendOfferTask as the event name of the request.
     */
    public String mode = "subscribe";
    public boolean publish = false;
    public MilatroStream stream;

    public SdpHandler(MilatroStream stream, boolean publish) {
      this.stream = stream;
      this.publish = publish;
      this.mode = this.publish ? "publish" : "subscribe";
    }

    public void onCreateFailure(String message) {
      ConferenceConnection.this.logMessage("SdpObserver#onCreateFailure: " + message);
    }

    /**
     * Called on a WebRTC thread. Posting the work keeps the SDP steps in order on the video
     * thread.
     */
    public void onCreateSuccess(SessionDescription description) {
      ConferenceConnection.this.handler.post(new SetLocalDescriptionTask(this, description));
    }

    public void onSetFailure(String message) {
      ConferenceConnection.this.logMessage("SdpObserver#onSetFailure: " + message);
    }

    /**
     * Also fires after SetRemoteDescriptionTask applies an answer. The new handler used there has
     * no localDescription, so its SendOfferTask returns at once.
     */
    public void onSetSuccess() {
      ConferenceConnection.this.handler.post(new SendOfferTask(this));
    }
  }
}
