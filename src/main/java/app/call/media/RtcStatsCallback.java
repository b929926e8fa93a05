/*
 * Turns a WebRTC stats report into one MilatroCallStats sample for the listener of the
 * GetStatsTask that asked for it; a missing map or no "RTCTransport_audio_1" entry gives no
 * callback.
 */
package app.call.media;

import com.milatro.call.MilatroCall;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class RtcStatsCallback implements RTCStatsCollectorCallback {

    public final GetStatsTask listener;

    public RtcStatsCallback(GetStatsTask listener){
        this.listener = listener;
    }

    public void onStatsDelivered(RTCStatsReport report) {
        Map<String, RTCStats> statsMap = report.getStatsMap();
        if(statsMap == null){
            return;
        }
        RTCStats rstat = statsMap.get("RTCTransport_audio_1");
        if(rstat == null){
            return;
        }
        Map<String, Object> members = rstat.getMembers();
        MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
        // intValue keeps only the low 32 bits of the BigInteger; the timestamp is the local
        // delivery time, not the report's own.
        stats.callBytesReceived = ((BigInteger)members.get("bytesReceived")).intValue();
        stats.timeStamp = System.currentTimeMillis();
        listener.listener.onCallStats(stats);
    }
}
