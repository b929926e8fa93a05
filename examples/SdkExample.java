/*
 * Runs one complete call between two in-process clients under Robolectric and prints each event
 * they report. Three latches tie the asynchronous callbacks to the test thread: both logins, both
 * media connections and the first call end. Printer acts as both the connection listener and the
 * call listener for one user, and it answers any incoming call at once; login wires a new client
 * to a Printer. run starts the server replacement when no port is given, logs both users in, and
 * places alice's call. It hangs up once media flows, then waits for both stats reports before
 * closing the server.
 */
import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Fixture;
import server.MilatroServer;

/**
 * The library's example: two users log in, alice calls bob, bob answers, the media connect, alice
 * hangs up; each state is printed. It starts the server replacement on free ports unless
 * -Dmilatro.host/-Dmilatro.port name one already running. Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
  /**
   * Counted down once per user when that user's client connects.
   */
  private final CountDownLatch connected = new CountDownLatch(2);
  /**
   * Needs both ends, caller and callee, to reach CONNECTED media.
   */
  private final CountDownLatch mediaConnected = new CountDownLatch(2);
  /**
   * Released by the first ENDED state that either side reports.
   */
  private final CountDownLatch ended = new CountDownLatch(1);

  /** Prints what one user's client and call hear; bob answers the call he receives. */
  class Printer implements MilatroConnectionListener, MilatroCall.MilatroCallListener {
    final String user;
    final Context context;

    Printer(String user, Context context) {
      this.user = user;
      this.context = context;
    }

    void print(String event) {
      System.out.println(user + ": " + event);
    }

    public void onConnected(MilatroClient client) { print("connected as " + client.getUserId()); connected.countDown(); }
    public void onDisconnected(MilatroClient client) { print("disconnected"); }
    public void onLoginError(MilatroClient client, int code, String message) { print("login error " + code + " " + message); }
    public void onCustomMessage(String from, JSONObject data) { print("custom message from " + from); }

    /**
     * Only bob receives a call here; his Printer registers itself as the call's listener before
     * answering, so the answer's state changes are printed too.
     */
    public void onIncomingCall(MilatroCall call) {
      print("incoming call " + call.getCallId() + " from " + call.getFrom());
      call.setCallListener(this);
      call.initAnswer(context, call.getClient());
      call.answer();
    }

    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int code, String message) {
      print("call " + state + " (" + reason + ", " + code + ")");
      if (state == MilatroCall.SignalingState.ENDED) {
        ended.countDown();
      }
    }

    public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
      print("media " + state);
      if (state == MilatroCall.MediaState.CONNECTED) {
        mediaConnected.countDown();
      }
    }

    public void onLocalStream(MilatroCall call) { print("local stream"); }
    public void onRemoteStream(MilatroCall call) { print("remote stream"); }
    public void onCallInfo(MilatroCall call, JSONObject info) { print("call info " + info); }
    public void onError(MilatroCall call, int code, String message) { print("error " + code + " " + message); }
    public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String from) { print("handled elsewhere"); }
  }

  /**
   * The returned client is kept only for alice; bob's listener does all of his work.
   */
  private MilatroClient login(Context context, String user) {
    MilatroClient client = new MilatroClient(context);
    client.setConnectionListener(new Printer(user, context));
    client.connect(Fixture.token(user));
    return client;
  }

  @Test
  public void run() throws Exception {
    MilatroServer server = null;
    // Port zero lets the server take free ports, and the system properties point both clients at
    // it.
    if (System.getProperty("milatro.port") == null) {
      server = new MilatroServer(0, 0, 0);
      System.setProperty("milatro.port", String.valueOf(server.getPort()));
      System.setProperty("milatro.statsUrl", server.getStatsUrl());
      System.out.println("server replacement on port " + server.getPort());
    }
    Context context = RuntimeEnvironment.getApplication();
    MilatroClient alice = login(context, "alice");
    login(context, "bob");
    // The result is ignored: after 10 seconds the call is placed even if a login failed, and the
    // printed events show why.
    connected.await(10, TimeUnit.SECONDS);

    MilatroCall call = new MilatroCall(context, alice, "alice", "bob");
    call.setCallListener(new Printer("alice", context));
    call.makeCall();
    // If media never connects within 10 seconds, the call is not hung up and the status printed
    // below shows how far it got.
    if (mediaConnected.await(10, TimeUnit.SECONDS)) {
      call.hangup();
      ended.await(10, TimeUnit.SECONDS);
    }
    System.out.println("alice's call ended with status " + call.getCallStatus());
    if (server != null) {
      // Polls up to 50 times at 100 ms, five seconds in all, until there is one stats report per
      // user.
      for (int i = 0; i < 50 && server.statsReceived.size() < 2; i++) {
        Thread.sleep(100);
      }
      server.statsReceived.forEach(stats -> System.out.println("server: stats from " + stats.optString("tokenUser")));
      server.close();
    }
  }
}
