/*
 * Serves as the SdpObserver used when a description is set on a call's peer connection. Success
 * queues a SessionNegotiationTask, given this context and the call's client, on the shared session
 * executor. Failure is only logged, naming the local or remote description.
 */
package app.call.media;

import android.util.Log;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes setting a description on the peer connection; once it is set, SessionNegotiationTask
 * runs on the session executor.
 */
public class CallContext implements SdpObserver {
    /** True when the description set is the local one. */
    public final boolean answering;
    /** True when the description set is an offer. */
    public final boolean createOffer;
    public final MilatroCall call;

    public CallContext(boolean answering, boolean createOffer, MilatroCall call) {
        this.answering = answering;
        this.createOffer = createOffer;
        this.call = call;
    }

    @Override
    public void onSetSuccess() {
        // Work continues on WebRtcSession.executor rather than inside this callback.
        WebRtcSession.executor.execute(new SessionNegotiationTask(this, call.getClient()));
    }

    @Override
    public void onSetFailure(String error) {
        Log.e("CallContext", "Failed to set the " + (answering ? "local" : "remote") + " description: " + error);
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
    }

    @Override
    public void onCreateFailure(String error) {
    }
}
