/*
 * Forwards the user-update-info reply's outcome to the StatusListener waiting under its requestId,
 * through Replies.reportStatus.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CHAT_USER_UPDATE_INFO reply: the StatusListener waiting under its requestId hears the outcome.
 */
public class UserUpdateInfoHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        Replies.reportStatus(r);
    }
}
