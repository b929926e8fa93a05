package app.call.media;

import app.call.core.CallCounter;
import app.client.net.signaling.CallSignaling;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.SurfaceViewRenderer;

/**
 * Tears down a call: stops its timers, drops its signaling bookkeeping, notifies the peer unless
 * the status is 486, 603 or 487, then frees the media objects.
 */
public class CallTeardownTask implements Runnable
{
    public final MilatroCall call;

    public CallTeardownTask(MilatroCall call)
    {
        this.call = call;
    }

    public void run()
    {
        // Timers are stopped before the client check below, so they are cancelled even when that
        // check throws.
        if (MilatroCall.i(call) != null) {
            MilatroCall.i(call).cancel();
            MilatroCall.a(call, (TimerTask) null);
        }
        if (MilatroCall.j(call) != null) {
            MilatroCall.j(call).cancel();
            MilatroCall.a(call, (Timer) null);
        }

        if (MilatroCall.k(call) != null) {
            MilatroCall.k(call).cancel();
            MilatroCall.b(call, (TimerTask) null);
        }
        if (MilatroCall.l(call) != null) {
            MilatroCall.l(call).cancel();
            MilatroCall.b(call, (Timer) null);
        }

        if (MilatroCall.b(call) == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (MilatroCall.a(call) != null) {

            if (MilatroCall.f(call) != null) {

                String id = MilatroCall.a(call) + MilatroCall.f(call);
                MilatroCall.b(call).r().remove(id);

                MilatroCall.b(call).f().remove(id);
            }
            MilatroCall.b(call).b().remove(MilatroCall.a(call));

            // Status codes: 486 busy, 603 declined, 487 terminated
            if (!MilatroCall.d(call)
                && MilatroCall.m(call) != 486
                && MilatroCall.m(call) != 603
                && MilatroCall.m(call) != 487) {
                // A hangup is sent when n(call) is set or the code is 1000 or 200; every other
                // code is rejected as busy (486).
                if (MilatroCall.n(call)
                    || MilatroCall.m(call) == 1000
                    || MilatroCall.m(call) == 200
                    || MilatroCall.m(call) == 487) {
                    CallSignaling.sendHangup(MilatroCall.b(call), MilatroCall.a(call));
                } else {
                    CallSignaling.sendReject(MilatroCall.b(call), MilatroCall.a(call), 486);
                }
            }

            MilatroCall.b(call).c().remove(MilatroCall.a(call));
        }

        MilatroCall.a(call, 487);
        MilatroCall.a(call, MilatroCall.SignalingState.ENDED);
        if (MilatroCall.x(call) != null) {

            // The counter drops only while a session is held, and the session is nulled right
            // after, so running this task twice does not decrement it twice.
            CallCounter.sessionCount--;
            // release(true) also disposes the static factory, capturer, sources and EGL objects
            // shared by all sessions.
            MilatroCall.x(call).release(true);
            MilatroCall.a(call, (WebRtcSession) null);
        }
        if (MilatroCall.o(call) != null) {
            MilatroCall.o(call).release();
            MilatroCall.a(call, (SurfaceViewRenderer) null);
        }

        if (MilatroCall.p(call) != null) {
            MilatroCall.p(call).release();
            MilatroCall.b(call, (SurfaceViewRenderer) null);
        }

        if (MilatroCall.a_4 != null) {
            MilatroCall.a_4.release();
            // The static is cleared as well, so it is released at most once.
            MilatroCall.a_4 = null;
        }
        call.r();
    }
}
