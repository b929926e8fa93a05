package app.call.media;

import app.call.core.StatsConfig;

import com.milatro.call.MilatroCall;

public class StatsCallbackAdapter
    implements MilatroCall.CallStatsListener
{
    public final StatsTimerTask outer;

    /**
     * Creates a listener for the statistics requested by a timer task.
     *
     * @param statsTimerTask - The timer task that requested the statistics.
     */
    public StatsCallbackAdapter(StatsTimerTask statsTimerTask)
    {
        outer = statsTimerTask;
    }

    /**
     * Counts consecutive ticks with no new received bytes while the client is connected. Past
     * StatsConfig.maxSilentTicks the counter resets and call.restartIce() runs; any growth resets it as
     * well.
     */
    public void onCallStats(final MilatroCall.MilatroCallStats stats)
    {
        // Delta against the previous sample: 5200 now and 5200 before gives 0, a silent tick. A
        // count that goes backwards is also silent.
        long bytesInSeconds = stats.callBytesReceived - MilatroCall.startTimeOf(outer.call);
        MilatroCall.assignStartTime(outer.call, (long) stats.callBytesReceived);
        if (bytesInSeconds <= 0 && MilatroCall.clientOf(outer.call) != null && MilatroCall.clientOf(outer.call).isConnected() && !MilatroCall.holdStateOf(outer.call)) {
            MilatroCall.incrementTicks(outer.call);
            // Too many intervals in a row without received bytes
            if (MilatroCall.ticksOf(outer.call) > StatsConfig.maxSilentTicks) {
                MilatroCall.assignTicks(outer.call, 0);
                outer.call.restartIce();
            }
        } else {
            MilatroCall.assignTicks(outer.call, 0);
        }
    }
}
