/*
 * Defines the common contract for processing an incoming protocol packet, and builds a static
 * table that maps CommandType codes to handler instances. Looking up a packet's command code
 * yields the handler whose handle method receives the client and the packet. Each handler is
 * created once, when the class is initialized, and is reused for every packet of its type.
 * Per-packet data therefore lives in locals or in the Runnable tasks that handlers such as
 * LoadConversationsHandler pass to the client's executor. Handlers like RevokeMessageHandler
 * instead do all their work on the caller's thread.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;

import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

public abstract class CommandHandler {

    /**
     * Keyed by the Short code of each CommandType. A code without an entry gets null from get. If
     * two puts used the same code, the later one would replace the earlier handler.
     */
    public static final Map<Short, CommandHandler> handlers = new HashMap<>();

    static {
        handlers.put(CommandType.PING.code, new PingHandler());
        handlers.put(CommandType.AUTHEN.code, new AuthenHandler());
        handlers.put(CommandType.CALL_START.code, new CallStartHandler());
        handlers.put(CommandType.CALL_STATE_FROM_SERVER.code, new CallStateFromServerHandler());
        handlers.put(CommandType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateFromServerHandler());
        handlers.put(CommandType.CALL_STOP.code, new CallStopHandler());
        handlers.put(CommandType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
        handlers.put(CommandType.CALL_START_FROM_SERVER.code, new CallStartFromServerHandler());
        handlers.put(CommandType.CALL_DTMF.code, new CallDtmfHandler());
        handlers.put(CommandType.CALL_INFO_FROM_SERVER.code, new CallInfoFromServerHandler());
        handlers.put(CommandType.MSG_FROM_OTHER_DEVICE.code, new MsgFromOtherDeviceHandler());
        // PushRegisterHandler reports through CallCounter.listeners rather than through the
        // client's callback map.
        handlers.put(CommandType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushRegisterHandler());
        handlers.put(CommandType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushUnregisterHandler());
        handlers.put(CommandType.CALL_STATE.code, new CallStateHandler());
        handlers.put(CommandType.CUSTOM_MESSAGE.code, new CustomMessageHandler());
        handlers.put(CommandType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
        handlers.put(CommandType.TRANSFER_CALL.code, new TransferCallHandler());
        handlers.put(CommandType.CHANGE_ATTRIBUTE.code, new ChangeAttributeHandler());
        handlers.put(CommandType.SUBSCRIBE_FROM_SERVER.code, new SubscribeFromServerHandler());
        handlers.put(CommandType.CALL_SDP_CANDIDATE.code, new CallSdpCandidateHandler());
        handlers.put(CommandType.HOLD.code, new HoldHandler());
        handlers.put(CommandType.VIDEO_CONFERENCE_MAKE_ROOM.code, new VideoConferenceMakeRoomHandler());
        handlers.put(CommandType.VIDEO_CONFERENCE_JOIN_ROOM.code, new VideoConferenceJoinRoomHandler());
        handlers.put(CommandType.CHAT_CREATE_CONVERSATION.code, new CreateConversationHandler());
        handlers.put(CommandType.CHAT_DELETE_CONVERSATION.code, new DeleteConversationHandler());
        // LoadConversationsHandler defers all parsing and storage to LoadConversationsTask on the
        // executor.
        handlers.put(CommandType.CHAT_CONVERSATION_LOAD.code, new LoadConversationsHandler());
        handlers.put(CommandType.CHAT_MESSAGE.code, new ChatMessageHandler());
        handlers.put(CommandType.CHAT_MESSAGE_FROM_SERVER.code, new ChatMessageFromServerHandler());
        handlers.put(CommandType.CHAT_MESSAGE_LOAD.code, new LoadMessagesHandler());
        handlers.put(CommandType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageReportFromServerHandler());
        handlers.put(CommandType.CHAT_MESSAGE_REPORT.code, new MessageReportHandler());
        handlers.put(CommandType.GET_USER_INFO.code, new GetUserInfoHandler());
        handlers.put(CommandType.GET_CONVERSATION.code, new GetConversationHandler());
        handlers.put(CommandType.ADD_PARTICIPANTS.code, new AddParticipantsHandler());
        handlers.put(CommandType.REMOVE_PARTICIPANTS.code, new RemoveParticipantsHandler());
        handlers.put(CommandType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
        handlers.put(CommandType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
        // BlockUserHandler runs inline and answers a StatusListener from CallCounter.listeners.
        handlers.put(CommandType.CHAT_BLOCK_USER.code, new BlockUserHandler());
        handlers.put(CommandType.CHAT_CONVERSATION_FOR_USERS.code, new ConversationForUsersHandler());
        handlers.put(CommandType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadConversationCountHandler());
        handlers.put(CommandType.CHAT_PIN_MESSAGE.code, new PinMessageHandler());
        handlers.put(CommandType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new PinMessageFromServerHandler());
        handlers.put(CommandType.CHAT_EDIT_MESSAGE.code, new EditMessageHandler());
        handlers.put(CommandType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new EditMessageFromServerHandler());
        // RevokeMessageHandler parses and writes to the store on the caller's thread, unlike the
        // task-backed handlers.
        handlers.put(CommandType.CHAT_REVOKE_MESSAGE.code, new RevokeMessageHandler());
        handlers.put(CommandType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new RevokeMessageFromServerHandler());
        handlers.put(CommandType.CHAT_SET_ROLE.code, new SetRoleHandler());
        handlers.put(CommandType.GET_MESSAGES_INFO.code, new GetMessagesInfoHandler());
        handlers.put(CommandType.CHAT_ROUTE_TO_AGENT.code, new RouteToAgentHandler());
        handlers.put(CommandType.CHAT_AGENT_RESPONSE.code, new AgentResponseHandler());
        handlers.put(CommandType.END_CHAT.code, new EndChatHandler());
        handlers.put(CommandType.CHAT_USER_UPDATE_INFO.code, new UserUpdateInfoHandler());
        handlers.put(CommandType.TIMEOUT_ROUTE_TO_AGENT.code, new TimeoutRouteToAgentHandler());
    }

    /**
     * Implementations receive the unparsed packet and call r.parse() before reading fields. Each
     * implementation in this package catches JSONException itself, so a malformed packet does not
     * reach the caller.
     */
    public abstract void handle(MilatroClient client, CallRequest r);
}
