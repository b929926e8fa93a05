/*
 * Assigns a listener to a call when the task runs rather than when it is built, so the change
 * takes effect in order with other work on whatever runs it.
 */
package app.call.media;

import com.milatro.call.MilatroCall;

public class SetCallListenerTask implements Runnable {
    public final MilatroCall call;
    public final MilatroCall.MilatroCallListener listener;

    public SetCallListenerTask(final MilatroCall call, final MilatroCall.MilatroCallListener listener){
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        MilatroCall.assignCallListener(call, listener);
    }
}
