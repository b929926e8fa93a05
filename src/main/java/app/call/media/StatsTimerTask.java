package app.call.media;

import com.milatro.call.MilatroCall;

import java.util.TimerTask;

/**
 * Timer task that asks the call for stats on every tick; StatsCallbackAdapter handles each result.
 */
public class StatsTimerTask
    extends TimerTask
{
    public final MilatroCall call;

    /**
     * Creates a task that requests the statistics of a call.
     *
     * @param c - The call whose statistics are collected.
     */
    public StatsTimerTask(MilatroCall c)
    {
        call = c;
    }

    public void run()
    {
        call.getStats(new StatsCallbackAdapter(this));
    }
}
