/*
 * Passes the message-report reply's outcome to the StatusListener waiting in CallCounter.listeners
 * under its requestId.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CHAT_MESSAGE_REPORT reply: the StatusListener waiting under its requestId hears the outcome.
 */
public class MessageReportHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        Replies.reportStatus(r);
    }
}
