package app.chat.request;

import com.milatro.MilatroClient;

import org.json.JSONException;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;

/**
 * The CHAT_MESSAGE_REPORT reply: the StatusListener waiting under its requestId hears the outcome.
 */
public class MessageReportHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            Replies.report(CallCounter.listeners.remove(r.getInt("requestId")), code, r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
