/*
 * Maps each request-type value string to the MessageHandler object that deals with it, and defines
 * handle, the one method every handler implements. The map is filled once in the static
 * initializer, with a new handler object per entry, and is then read by key; a HashMap returns
 * null for a key with no entry. Handlers either work inline, as ConversationsForUsersHandler does,
 * or pass a Runnable to client.scheduler, as CallStopHandler and ChatTransferHandler do.
 */
package handler;

import com.milatro.MilatroClient;
import signaling.RequestType;
import signaling.SignalingRequest;

import java.util.HashMap;

/**
 * The subclasses shown here keep no per-request fields, so a single registered instance can serve
 * every request of its type.
 */
public abstract class MessageHandler {
    /**
     * Keys are the value strings of RequestType constants; if two constants ever shared a value,
     * the later put would silently replace the earlier handler.
     */
    public static final HashMap<String, MessageHandler> handlers;

    /**
     * Called once per incoming request with its client. Implementations either work inline or hand
     * a task to the client's scheduler.
     */
    public abstract void handle(MilatroClient client, SignalingRequest request);

    static {
        // This runs in the class initializer, so other threads can use the class only after every
        // put below has finished.
        handlers = new HashMap<>();
        // Every put creates its handler object during class initialization, so the constructors of
        // all these classes run at that moment, in this order.
        handlers.put(RequestType.PING.value, new PingHandler());
        handlers.put(RequestType.AUTHEN.value, new ConnectResponseHandler());
        // Many kinds come in pairs: the answer to a request the client sent, such as CALL_START,
        // and the matching push named FROM_SERVER get different handler classes.
        handlers.put(RequestType.CALL_START.value, new MakeCallHandler());
        // CALL_STATE_FROM_SERVER and CALL_SDP_CANDIDATE_FROM_SERVER go to two different classes
        // with near-identical names, CallSignalingHandler and CallSignalHandler, so edits must
        // keep them apart.
        handlers.put(RequestType.CALL_STATE_FROM_SERVER.value, new CallSignalingHandler());
        handlers.put(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER.value, new CallSignalHandler());
        // CALL_STOP answers reach CallStopHandler, which defers the listener lookup and callback
        // to CallStopTask on the scheduler.
        handlers.put(RequestType.CALL_STOP.value, new CallStopHandler());
        handlers.put(RequestType.CALL_STOP_FROM_SERVER.value, new CallEndedHandler());
        handlers.put(RequestType.CALL_START_FROM_SERVER.value, new IncomingCallHandler());
        // Both DTMF kinds map to SendDtmfHandler, each entry holding its own instance rather than
        // one shared object.
        handlers.put(RequestType.CALL_DTMF.value, new SendDtmfHandler());
        handlers.put(RequestType.CALL_DTMF2.value, new SendDtmfHandler());
        handlers.put(RequestType.CALL_INFO.value, new CallInfoHandler());
        handlers.put(RequestType.CALL_INFO_FROM_SERVER.value, new CallInfoHandler2());
        handlers.put(RequestType.MSG_FROM_OTHER_DEVICE.value, new OtherDeviceMessageHandler());
        handlers.put(RequestType.PUSH_DEVICE_TOKEN_REGISTER.value, new PushRegisterHandler());
        handlers.put(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER.value, new PushUnregisterHandler());
        handlers.put(RequestType.CALL_STATE.value, new CallStateHandler());
        handlers.put(RequestType.CUSTOM_MESSAGE.value, new CustomMessageResultHandler());
        handlers.put(RequestType.CUSTOM_MESSAGE_FROM_SERVER.value, new CustomMessageHandler());
        handlers.put(RequestType.TRANSFER_CALL.value, new CallErrorHandler2());
        handlers.put(RequestType.CHANGE_ATTRIBUTE.value, new ResponseHandler());
        handlers.put(RequestType.SUBSCRIBE_FROM_SERVER.value, new TopicMessageHandler());
        handlers.put(RequestType.CALL_SDP_CANDIDATE.value, new NoOpHandler());
        handlers.put(RequestType.HOLD.value, new HoldCallResponse());
        handlers.put(RequestType.VIDEO_ENDPOINT_JOIN_ROOM.value, new RoomConnectHandler());
        handlers.put(RequestType.VIDEO_PUBLISH_TRACK.value, new PublishTrackHandler());
        handlers.put(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.value, new TrackAnswerHandler());
        handlers.put(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.value, new IceCandidateHandler());
        handlers.put(RequestType.VIDEO_LEFT_ROOM.value, new UnpublishHandler());
        handlers.put(RequestType.VIDEO_SUBSCRIBE_TRACK.value, new SubscribeVideoTrackHandler());
        handlers.put(RequestType.VIDEO_UNPUBLISH_TRACK.value, new UnpublishTrackHandler());
        handlers.put(RequestType.VIDEO_UNSUBSCRIBE_TRACK.value, new UnsubscribeVideoResponse());
        handlers.put(RequestType.VIDEO_ROOM_JOINED_FROM_SERVER.value, new RoomParticipantJoinHandler());
        handlers.put(RequestType.VIDEO_TRACK_ADDED_FROM_SERVER.value, new VideoTrackAddedHandler());
        handlers.put(RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.value, new VideoTrackRemovedHandler());
        handlers.put(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER.value, new RoomParticipantLeaveResponse());
        handlers.put(RequestType.VIDEO_ROOM_SEND_MSG.value, new SendMessageResponse());
        handlers.put(RequestType.VIDEO_ROOM_MSG_FROM_SERVER.value, new RoomMessageHandler());
        handlers.put(RequestType.CHAT_CREATE_CONVERSATION.value, new ConversationCreateHandler());
        handlers.put(RequestType.CHAT_DELETE_CONVERSATION.value, new ConversationDeleteHandler());
        handlers.put(RequestType.CHAT_CONVERSATION_LOAD.value, new ConversationListHandler());
        handlers.put(RequestType.CHAT_MESSAGE.value, new MessageSentHandler());
        handlers.put(RequestType.CHAT_MESSAGE_FROM_SERVER.value, new ConversationMessageHandler());
        handlers.put(RequestType.CHAT_MESSAGE_LOAD.value, new GetMessagesHandler2());
        handlers.put(RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.value, new ConversationStatusHandler());
        handlers.put(RequestType.CHAT_MESSAGE_REPORT.value, new MessageReportResponse());
        handlers.put(RequestType.GET_USER_INFO.value, new UsersFetchedHandler());
        handlers.put(RequestType.GET_CONVERSATION.value, new ConversationInfoHandler());
        handlers.put(RequestType.ADD_PARTICIPANTS.value, new GetConversationHandler());
        handlers.put(RequestType.REMOVE_PARTICIPANTS.value, new ParticipantsRemovedResponse());
        handlers.put(RequestType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.value, new GroupMemberRemovedHandler());
        handlers.put(RequestType.DELETE_MESSAGES.value, new DeleteMessagesResponse());
        handlers.put(RequestType.UPDATE_CONVERSATION.value, new UpdateConversationHandler());
        handlers.put(RequestType.CHAT_BLOCK_USER.value, new BlockUserResponseHandler());
        // This entry's handler runs inline, parsing the answer and writing the conversation
        // database on whatever thread calls handle.
        handlers.put(RequestType.CHAT_CONVERSATION_FOR_USERS.value, new ConversationsForUsersHandler());
        handlers.put(RequestType.CHAT_UNREAD_CONVERSATION_COUNT.value, new UnreadCountHandler());
        handlers.put(RequestType.CHAT_PIN_MESSAGE.value, new ErrorMessageResponseHandler());
        handlers.put(RequestType.CHAT_PIN_MESSAGE_FROM_SERVER.value, new PinConversationHandler());
        handlers.put(RequestType.CHAT_EDIT_MESSAGE.value, new UpdateMessageHandler());
        handlers.put(RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.value, new UpdateMessageHandler2());
        handlers.put(RequestType.CHAT_REVOKE_MESSAGE.value, new MessageDeleteHandler());
        handlers.put(RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.value, new DeleteMessagesHandler());
        handlers.put(RequestType.CHAT_CONVERSATION_ATTACHMENT.value, new GetMessagesHandler3());
        // CHAT_SET_ROLE reuses the class registered for UPDATE_CONVERSATION, again as a separate
        // instance.
        handlers.put(RequestType.CHAT_SET_ROLE.value, new UpdateConversationHandler());
        handlers.put(RequestType.GET_MESSAGES_INFO.value, new GetMessagesHandler());
        handlers.put(RequestType.CHAT_USER_BEGIN_TYPING.value, new RequestResultHandler());
        handlers.put(RequestType.CHAT_USER_END_TYPING.value, new StatusResponseHandler());
        handlers.put(RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.value, new UserTypingResponse());
        handlers.put(RequestType.CHAT_USER_END_TYPING_NOTIFICATION.value, new TypingEndHandler());
        handlers.put(RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION.value, new ConversationEndedHandler());
        handlers.put(RequestType.CHAT_JOIN_OA_CONVERSATION.value, new StatusResponseHandler2());
        handlers.put(RequestType.CHAT_ROUTE_TO_AGENT.value, new ChatRequestHandler());
        handlers.put(RequestType.CHAT_AGENT_RESPONSE.value, new LiveChatAnswerResponse());
        handlers.put(RequestType.END_CHAT.value, new ConversationEndHandler());
        handlers.put(RequestType.CHAT_USER_UPDATE_INFO.value, new UpdateUserInfoHandler());
        handlers.put(RequestType.TIMEOUT_ROUTE_TO_AGENT.value, new ChatTimeoutHandler());
        handlers.put(RequestType.TIMEOUT_ROUTE_TO_QUEUE.value, new LiveChatQueueHandler());
        // CHAT_TRANSFER answers go to ChatTransferHandler, whose task may delete the local
        // conversation; the FROM_SERVER push of the same kind has its own handler class.
        handlers.put(RequestType.CHAT_TRANSFER.value, new ChatTransferHandler());
        handlers.put(RequestType.CHAT_TRANSFER_FROM_SERVER.value, new ChatTransferHandler2());
        // AGENT_CONTINUE_CHATTING shares its handler class with CHAT_PIN_MESSAGE, each with a
        // separate instance.
        handlers.put(RequestType.AGENT_CONTINUE_CHATTING.value, new ErrorMessageResponseHandler());
        handlers.put(RequestType.CHAT_TRANSFER_RESPONSE.value, new StatusCallbackHandler());
        handlers.put(RequestType.CHAT_SEND_TRANSCRIPT.value, new GenericResponseHandler());
        handlers.put(RequestType.CHAT_REQUEST_LOAD.value, new GetChatRequestsHandler());
        handlers.put(RequestType.VIDEO_ROOM_MAKE_CALL.value, new CallCreatedHandler());
        // VideoRoomCallInviteHandler passes both the request and the client to a scheduled task
        // without parsing anything itself.
        handlers.put(RequestType.VIDEO_ROOM_CALL_INVITE.value, new VideoRoomCallInviteHandler());
        handlers.put(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.value, new CallSignalingResponse());
        handlers.put(RequestType.VIDEO_ROOM_END_CALL.value, new CallResultHandler());
        handlers.put(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.value, new EndCallHandler());
        // The invite-cancel kind maps to CallEndedHandler2, a different class from
        // CallEndedHandler, which is registered for CALL_STOP_FROM_SERVER.
        handlers.put(RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.value, new CallEndedHandler2());
        // VIDEO_ROOM_CALL_STATE and VIDEO_ROOM_END_CALL both map to CallResultHandler, each with a
        // separate instance.
        handlers.put(RequestType.VIDEO_ROOM_CALL_STATE.value, new CallResultHandler());
        handlers.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.value, new VideoStateHandler());
        handlers.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.value, new TrackNotificationHandler());
    }
}
