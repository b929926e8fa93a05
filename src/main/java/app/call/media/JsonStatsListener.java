/*
 * Appends each stats sample requested by JsonStatsTimerTask to the call's stats array, keeping
 * only the received bytes.
 */
package app.call.media;

import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStatsListener
    implements MilatroCall.CallStatsListener
{
    public final JsonStatsTimerTask outer;

    public JsonStatsListener(JsonStatsTimerTask jsonStatsTimerTask) {

        outer = jsonStatsTimerTask;
    }

    public void onCallStats(MilatroCall.MilatroCallStats stats)
    {
        try
        {
            JSONObject entry = new JSONObject();
            entry.put("bytesReceived", stats.callBytesReceived);

            JSONObject e = new JSONObject();
            // The entry is keyed by the sample's millisecond timestamp, e.g.
            // {"123456":{"bytesReceived":5120}}; a JSON error prints and the sample is dropped.
            e.put(String.valueOf(stats.timeStamp), entry);
            MilatroCall.statsArrayOf(outer.call).put(e);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
