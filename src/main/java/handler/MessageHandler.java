package handler;

import com.milatro.MilatroClient;
import signaling.RequestType;
import signaling.SignalingRequest;

import java.util.HashMap;

/**
 * Base class for all signaling handlers. A subclass is looked up in handlers by the request's type
 * string and called with the client that received the request.
 */
public abstract class MessageHandler {
    /**
     * Keyed by RequestType value strings. Each entry is one shared instance used for every request
     * of that type, so handlers keep per-request data in locals or in the task they create, as
     * ChatTransferHandler does. A type with no entry yields null from get.
     */
    public static final HashMap<String, MessageHandler> handlers;

    /**
     * Called once per incoming request with its client. Implementations either work inline or hand
     * a task to the client's scheduler.
     */
    public abstract void handle(MilatroClient client, SignalingRequest request);

    static {
        // The map is assigned to handlers before it is filled. Because this runs in the class
        // initializer, other threads can use the class only after every put below has finished.
        HashMap<String, MessageHandler> hashMap = new HashMap<>();
        handlers = hashMap;
        // A later put with the same key replaces the earlier one. Each RequestType value must
        // therefore be distinct for all these handlers to stay reachable.
        hashMap.put(RequestType.PING.value, new PingHandler());
        hashMap.put(RequestType.AUTHEN.value, new ConnectResponseHandler());
        // Each request type and its _FROM_SERVER counterpart get separate entries, mostly with
        // different handler classes.
        hashMap.put(RequestType.CALL_START.value, new MakeCallHandler());
        hashMap.put(RequestType.CALL_STATE_FROM_SERVER.value, new CallSignalingHandler());
        hashMap.put(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER.value, new CallSignalHandler());
        hashMap.put(RequestType.CALL_STOP.value, new CallStopHandler());
        hashMap.put(RequestType.CALL_STOP_FROM_SERVER.value, new CallEndedHandler());
        hashMap.put(RequestType.CALL_START_FROM_SERVER.value, new IncomingCallHandler());
        hashMap.put(RequestType.CALL_DTMF.value, new SendDtmfHandler());
        // Both DTMF request types use the same handler class, each through its own instance.
        hashMap.put(RequestType.CALL_DTMF2.value, new SendDtmfHandler());
        hashMap.put(RequestType.CALL_INFO.value, new CallInfoHandler());
        hashMap.put(RequestType.CALL_INFO_FROM_SERVER.value, new CallInfoHandler2());
        hashMap.put(RequestType.MSG_FROM_OTHER_DEVICE.value, new OtherDeviceMessageHandler());
        hashMap.put(RequestType.PUSH_DEVICE_TOKEN_REGISTER.value, new PushRegisterHandler());
        hashMap.put(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER.value, new PushUnregisterHandler());
        hashMap.put(RequestType.CALL_STATE.value, new CallStateHandler());
        hashMap.put(RequestType.CUSTOM_MESSAGE.value, new CustomMessageResultHandler());
        hashMap.put(RequestType.CUSTOM_MESSAGE_FROM_SERVER.value, new CustomMessageHandler());
        hashMap.put(RequestType.TRANSFER_CALL.value, new CallErrorHandler2());
        hashMap.put(RequestType.CHANGE_ATTRIBUTE.value, new ResponseHandler());
        hashMap.put(RequestType.SUBSCRIBE_FROM_SERVER.value, new TopicMessageHandler());
        // This type has an entry, so a lookup finds a handler rather than null.
        hashMap.put(RequestType.CALL_SDP_CANDIDATE.value, new NoOpHandler());
        hashMap.put(RequestType.HOLD.value, new HoldCallResponse());
        hashMap.put(RequestType.VIDEO_ENDPOINT_JOIN_ROOM.value, new RoomConnectHandler());
        hashMap.put(RequestType.VIDEO_PUBLISH_TRACK.value, new PublishTrackHandler());
        hashMap.put(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.value, new TrackAnswerHandler());
        hashMap.put(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.value, new IceCandidateHandler());
        hashMap.put(RequestType.VIDEO_LEFT_ROOM.value, new UnpublishHandler());
        hashMap.put(RequestType.VIDEO_SUBSCRIBE_TRACK.value, new SubscribeVideoTrackHandler());
        hashMap.put(RequestType.VIDEO_UNPUBLISH_TRACK.value, new UnpublishTrackHandler());
        hashMap.put(RequestType.VIDEO_UNSUBSCRIBE_TRACK.value, new UnsubscribeVideoResponse());
        hashMap.put(RequestType.VIDEO_ROOM_JOINED_FROM_SERVER.value, new RoomParticipantJoinHandler());
        hashMap.put(RequestType.VIDEO_TRACK_ADDED_FROM_SERVER.value, new VideoTrackAddedHandler());
        hashMap.put(RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.value, new VideoTrackRemovedHandler());
        hashMap.put(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER.value, new RoomParticipantLeaveResponse());
        hashMap.put(RequestType.VIDEO_ROOM_SEND_MSG.value, new SendMessageResponse());
        hashMap.put(RequestType.VIDEO_ROOM_MSG_FROM_SERVER.value, new RoomMessageHandler());
        hashMap.put(RequestType.CHAT_CREATE_CONVERSATION.value, new ConversationCreateHandler());
        hashMap.put(RequestType.CHAT_DELETE_CONVERSATION.value, new ConversationDeleteHandler());
        hashMap.put(RequestType.CHAT_CONVERSATION_LOAD.value, new ConversationListHandler());
        hashMap.put(RequestType.CHAT_MESSAGE.value, new MessageSentHandler());
        hashMap.put(RequestType.CHAT_MESSAGE_FROM_SERVER.value, new ConversationMessageHandler());
        hashMap.put(RequestType.CHAT_MESSAGE_LOAD.value, new GetMessagesHandler2());
        hashMap.put(RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.value, new ConversationStatusHandler());
        hashMap.put(RequestType.CHAT_MESSAGE_REPORT.value, new MessageReportResponse());
        hashMap.put(RequestType.GET_USER_INFO.value, new UsersFetchedHandler());
        hashMap.put(RequestType.GET_CONVERSATION.value, new ConversationInfoHandler());
        hashMap.put(RequestType.ADD_PARTICIPANTS.value, new GetConversationHandler());
        hashMap.put(RequestType.REMOVE_PARTICIPANTS.value, new ParticipantsRemovedResponse());
        hashMap.put(RequestType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.value, new GroupMemberRemovedHandler());
        hashMap.put(RequestType.DELETE_MESSAGES.value, new DeleteMessagesResponse());
        hashMap.put(RequestType.UPDATE_CONVERSATION.value, new UpdateConversationHandler());
        hashMap.put(RequestType.CHAT_BLOCK_USER.value, new BlockUserResponseHandler());
        hashMap.put(RequestType.CHAT_CONVERSATION_FOR_USERS.value, new ConversationsForUsersHandler());
        hashMap.put(RequestType.CHAT_UNREAD_CONVERSATION_COUNT.value, new UnreadCountHandler());
        hashMap.put(RequestType.CHAT_PIN_MESSAGE.value, new ErrorMessageResponseHandler());
        hashMap.put(RequestType.CHAT_PIN_MESSAGE_FROM_SERVER.value, new PinConversationHandler());
        hashMap.put(RequestType.CHAT_EDIT_MESSAGE.value, new UpdateMessageHandler());
        hashMap.put(RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.value, new UpdateMessageHandler2());
        hashMap.put(RequestType.CHAT_REVOKE_MESSAGE.value, new MessageDeleteHandler());
        hashMap.put(RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.value, new DeleteMessagesHandler());
        hashMap.put(RequestType.CHAT_CONVERSATION_ATTACHMENT.value, new GetMessagesHandler3());
        hashMap.put(RequestType.CHAT_SET_ROLE.value, new UpdateConversationHandler());
        hashMap.put(RequestType.GET_MESSAGES_INFO.value, new GetMessagesHandler());
        hashMap.put(RequestType.CHAT_USER_BEGIN_TYPING.value, new RequestResultHandler());
        hashMap.put(RequestType.CHAT_USER_END_TYPING.value, new StatusResponseHandler());
        hashMap.put(RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.value, new UserTypingResponse());
        hashMap.put(RequestType.CHAT_USER_END_TYPING_NOTIFICATION.value, new TypingEndHandler());
        hashMap.put(RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION.value, new ConversationEndedHandler());
        hashMap.put(RequestType.CHAT_JOIN_OA_CONVERSATION.value, new StatusResponseHandler2());
        hashMap.put(RequestType.CHAT_ROUTE_TO_AGENT.value, new ChatRequestHandler());
        hashMap.put(RequestType.CHAT_AGENT_RESPONSE.value, new LiveChatAnswerResponse());
        hashMap.put(RequestType.END_CHAT.value, new ConversationEndHandler());
        hashMap.put(RequestType.CHAT_USER_UPDATE_INFO.value, new UpdateUserInfoHandler());
        hashMap.put(RequestType.TIMEOUT_ROUTE_TO_AGENT.value, new ChatTimeoutHandler());
        hashMap.put(RequestType.TIMEOUT_ROUTE_TO_QUEUE.value, new LiveChatQueueHandler());
        // CHAT_TRANSFER results go to ChatTransferHandler, which removes the local conversation on
        // success. CHAT_TRANSFER_FROM_SERVER has its own handler.
        hashMap.put(RequestType.CHAT_TRANSFER.value, new ChatTransferHandler());
        hashMap.put(RequestType.CHAT_TRANSFER_FROM_SERVER.value, new ChatTransferHandler2());
        hashMap.put(RequestType.AGENT_CONTINUE_CHATTING.value, new ErrorMessageResponseHandler());
        hashMap.put(RequestType.CHAT_TRANSFER_RESPONSE.value, new StatusCallbackHandler());
        hashMap.put(RequestType.CHAT_SEND_TRANSCRIPT.value, new GenericResponseHandler());
        hashMap.put(RequestType.CHAT_REQUEST_LOAD.value, new GetChatRequestsHandler());
        hashMap.put(RequestType.VIDEO_ROOM_MAKE_CALL.value, new CallCreatedHandler());
        hashMap.put(RequestType.VIDEO_ROOM_CALL_INVITE.value, new VideoRoomCallInviteHandler());
        hashMap.put(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.value, new CallSignalingResponse());
        hashMap.put(RequestType.VIDEO_ROOM_END_CALL.value, new CallResultHandler());
        hashMap.put(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.value, new EndCallHandler());
        hashMap.put(RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.value, new CallEndedHandler2());
        hashMap.put(RequestType.VIDEO_ROOM_CALL_STATE.value, new CallResultHandler());
        hashMap.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.value, new VideoStateHandler());
        hashMap.put(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.value, new TrackNotificationHandler());
    }
}
