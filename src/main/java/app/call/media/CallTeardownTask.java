/*
 * Ends a call and frees what it holds. The stats and status timers and their tasks are cancelled
 * first, and then a missing client aborts with MilatroException. Otherwise the call's entries
 * leave the client's pending-SDP, pending-candidate, active-call and call maps. A hangup or busy
 * reject goes out only when the remote side never answered and the status is not already 486, 603
 * or 487. The call is then marked 487 and ENDED, its media session, both views and the class-wide
 * audio router are released, and stats are saved and sent last.
 */
package app.call.media;

import app.call.core.CallCounter;
import app.client.signaling.call.CallSignaling;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.SurfaceViewRenderer;

public class CallTeardownTask implements Runnable
{
    public final MilatroCall call;

    public CallTeardownTask(MilatroCall call)
    {
        this.call = call;
    }

    public void run()
    {
        // Each timer and task is cancelled and nulled before the client check, so polling stops
        // even when the method throws below, and a second run finds nothing to cancel.
        if (MilatroCall.statsTimerTaskOf(call) != null) {
            MilatroCall.statsTimerTaskOf(call).cancel();
            MilatroCall.assignStatsTimerTask(call, (TimerTask) null);
        }
        if (MilatroCall.statsTimerOf(call) != null) {
            MilatroCall.statsTimerOf(call).cancel();
            MilatroCall.assignStatsTimer(call, (Timer) null);
        }

        if (MilatroCall.statusTimerTaskOf(call) != null) {
            MilatroCall.statusTimerTaskOf(call).cancel();
            MilatroCall.assignStatusTimerTask(call, (TimerTask) null);
        }
        if (MilatroCall.statusTimerOf(call) != null) {
            MilatroCall.statusTimerOf(call).cancel();
            MilatroCall.assignStatusTimer(call, (Timer) null);
        }

        if (MilatroCall.clientOf(call) == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (MilatroCall.callIdOf(call) != null) {

            if (MilatroCall.sessionIdOf(call) != null) {

                // This is the same key form that WebRtcSession.startCall uses for parked offers:
                // callId "c1" with sessionId "s9" gives "c1s9".
                String id = MilatroCall.callIdOf(call) + MilatroCall.sessionIdOf(call);
                MilatroCall.clientOf(call).getPendingSdps().remove(id);

                MilatroCall.clientOf(call).getPendingCandidates().remove(id);
            }
            MilatroCall.clientOf(call).getActiveCalls().remove(MilatroCall.callIdOf(call));

            // Status codes: 486 busy, 603 declined, 487 terminated
            if (!MilatroCall.remoteAnsweredOf(call)
                && MilatroCall.callStatusOf(call) != 486
                && MilatroCall.callStatusOf(call) != 603
                && MilatroCall.callStatusOf(call) != 487) {
                // A hangup is sent when localMediaEnabledOf(call) is set or the code is 1000 or 200; every other
                // code is rejected as busy (486).
                if (MilatroCall.localMediaEnabledOf(call)
                    || MilatroCall.callStatusOf(call) == 1000
                    || MilatroCall.callStatusOf(call) == 200
                    || MilatroCall.callStatusOf(call) == 487) {
                    CallSignaling.sendHangup(MilatroCall.clientOf(call), MilatroCall.callIdOf(call));
                } else {
                    CallSignaling.sendReject(MilatroCall.clientOf(call), MilatroCall.callIdOf(call), 486);
                }
            }

            MilatroCall.clientOf(call).getCalls().remove(MilatroCall.callIdOf(call));
        }

        // The status is set only after the signalling choice above, which reads the old value; a
        // repeated run then sees 487 and sends nothing.
        MilatroCall.assignCallStatus(call, 487);
        MilatroCall.assignSignalingState(call, MilatroCall.SignalingState.ENDED);
        if (MilatroCall.mediaSessionOf(call) != null) {

            // The decrement comes first so that release sees zero only for the last call: with two
            // live calls the count goes from 2 to 1, and release(false) keeps the shared factory.
            CallCounter.activeCalls--;
            // The static factory, capturer, sources and EGL objects shared by all sessions are
            // disposed only with the last live session.
            MilatroCall.mediaSessionOf(call).release(CallCounter.activeCalls == 0);
            MilatroCall.assignMediaSession(call, (WebRtcSession) null);
        }
        if (MilatroCall.localViewOf(call) != null) {
            MilatroCall.localViewOf(call).release();
            MilatroCall.assignLocalView(call, (SurfaceViewRenderer) null);
        }

        if (MilatroCall.remoteViewOf(call) != null) {
            MilatroCall.remoteViewOf(call).release();
            MilatroCall.assignRemoteView(call, (SurfaceViewRenderer) null);
        }

        if (MilatroCall.audioRouter != null) {
            MilatroCall.audioRouter.release();
            MilatroCall.audioRouter = null;
        }
        call.saveAndSendStats();
    }
}
