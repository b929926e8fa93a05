package app.call.media;

import com.milatro.call.MilatroCall;

import java.util.TimerTask;

/**
 * Timer task that requests stats on every tick and records them as JSON through JsonStatsListener.
 */
public class JsonStatsTimerTask
    extends TimerTask
{
    public final MilatroCall call;

    /**
     * Creates a task that requests the statistics of a call.
     *
     * @param c - The call whose statistics are collected.
     */
    public JsonStatsTimerTask(MilatroCall c)
    {
        call = c;
    }

    public void run()
    {
        call.getStats(new JsonStatsListener(this));
    }
}
