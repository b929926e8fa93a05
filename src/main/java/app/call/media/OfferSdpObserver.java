/*
 * Serves as the SdpObserver for creating an offer or an answer. A created description is handed,
 * together with this observer and so its mediaDirection, to SetLocalDescTask on the shared
 * executor. A failure is logged, naming the offer or the answer.
 */
package app.call.media;

import android.util.Log;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Observes creating an offer or an answer; the created description is set as the local one by
 * SetLocalDescTask on the session executor.
 */
public class OfferSdpObserver implements SdpObserver {
    public final boolean isOffer;
    public final MilatroCall call;
    /** 1 sends only, 2 sends and receives; 0 leaves the created directions as they are. */
    public int mediaDirection;

    public OfferSdpObserver(boolean isOffer, MilatroCall call) {
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        WebRtcSession.executor.execute(new SetLocalDescTask(this, description));
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e("OfferSdpObserver", "Failed to create the " + (isOffer ? "offer" : "answer") + ": " + error);
    }

    /**
     * Set callbacks are left empty in this observer.
     */
    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
