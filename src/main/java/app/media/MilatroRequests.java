/*
 * Each method builds a single SignalingRequest of one RequestType, fills its keys from the
 * arguments, and queues it with enqueue. None returns a result, so any reply can only be matched
 * through the requestId that every request carries. Apart from client.packetSender, the only
 * shared state touched is CallState.listeners, which sendChatMessage reads by requestId when the
 * JSON body cannot be built. Optional arguments are left out of the request rather than sent as
 * null, false or empty, so the absence of a key is itself part of the payload.
 */
package app.media;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;

import callbacks.ParamSetter;
import app.connection.PacketSender;
import signaling.RequestType;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds signaling requests and hands them to the client's PacketSender. Every method drops its
 * request without notice when that sender is null, so nothing is sent and no error reaches the
 * caller. client itself must be non-null in every method.
 */
public final class MilatroRequests {

    /**
     * Sends CALL_STOP for one call. requestId and callId go to ParamSetter.fillParams together
     * with their key names, instead of being put one by one.
     */
    public static void stopCall(MilatroClient client, String callId, int requestId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CALL_STOP);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "callId", callId);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * Same shape as stopCall with VIDEO_ROOM_END_CALL, but the parameters come in a different
     * order: requestId comes before callId here.
     */
    public static void endVideoRoomCall(MilatroClient client, int requestId, String callId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.VIDEO_ROOM_END_CALL);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "callId", callId);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }


    /**
     * code is put unchecked, so any int, including a negative one, goes out as given.
     */
    public static void sendCallState(MilatroClient client, int requestId, String callId, int code) {
        SignalingRequest request = new SignalingRequest(RequestType.CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", code);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
    }

    /**
     * The keys are identical to sendCallState and only the request type differs, so a change to
     * one payload should be mirrored in the other.
     */
    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int code) {
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_ROOM_CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", code);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
    }

    /**
     * requestId comes first here, unlike most methods in this class. info is nested whole under
     * the info key rather than merged into the request.
     */
    public static void sendCallInfo(int requestId, MilatroClient client, JSONObject info, String callId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CALL_INFO);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "callId", callId);
        signalingRequest.put("info", info);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }


    /**
     * Every key is put before the guard is checked, so a blank token still builds a full request,
     * which is then dropped.
     */
    public static void registerPushDeviceToken(MilatroClient client, String deviceToken, String packageName, int requestId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("deviceType", 2);
        signalingRequest.put("production", Boolean.TRUE);
        signalingRequest.put("voip", Boolean.TRUE);
        signalingRequest.put("packageName", packageName);
        signalingRequest.put("deviceToken", deviceToken);
        // Besides a null sender, a blank token also skips registration, so an empty token never
        // reaches the server. deviceType is always 2, and production and voip are always true.
        if (client.packetSender != null && !MediaUtils.isBlank(deviceToken)) {
            client.packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * Unlike registration, this sends no production or voip flags, but it adds projectId and
     * userId.
     */
    public static void unregisterPushDeviceToken(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("deviceType", 2);
        signalingRequest.put("packageName", packageName);
        signalingRequest.put("deviceToken", deviceToken);
        signalingRequest.put("projectId", projectId);
        signalingRequest.put("userId", userId);
        // Uses the same guard as registration: a blank token sends nothing even when the sender
        // exists.
        if (client.packetSender != null && !MediaUtils.isBlank(deviceToken)) {
            client.packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * hold is sent whether it is true or false, unlike the flags in loadConversations, which
     * appear only when true.
     */
    public static void sendHold(MilatroClient client, int requestId, String callId, boolean hold) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.HOLD);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("callId", callId);
        signalingRequest.put("hold", hold);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * The message type must be non-null, because it is read and switched on before anything is
     * queued. Its value is written twice: as messageType inside the message and as type on the
     * request.
     */
    public static void sendChatMessage(MilatroClient client, int requestId, Message chatMessage) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE);
        signalingRequest.put("requestId", requestId);
        // The body is built in its own JSONObject and attached under message only after every
        // field has succeeded, so a failure partway never queues a half-built body.
        JSONObject message = new JSONObject();
        try {
            // content and text carry the same string, so any change to one key has to be made to
            // the other.
            message.put("content", chatMessage.getText());
            message.put("text", chatMessage.getText());
            message.put("messageType", chatMessage.getType().getValue());
            JSONObject media;
            // Types without a case here, such as plain text, send only the shared fields and the
            // optional metadata.
            switch (chatMessage.getType()) {
                case PHOTO:
                    media = new JSONObject();
                    // filePath carries the remote file URL. The local path from getFilePath only
                    // feeds the ratio below.
                    media.put("filePath", chatMessage.getFileUrl());
                    media.put("thumbnail", chatMessage.getThumbnailUrl());
                    // Prefer the ratio of the local file when one is available
                    media.put("ratio", (chatMessage.getFilePath() == null || chatMessage.getFilePath().length() <= 0) ? chatMessage.getImageRatio() : MediaUtils.getAspectRatio(chatMessage.getFilePath()));
                    message.put("photo", media);
                    break;
                case VIDEO:
                    media = new JSONObject();
                    media.put("filePath", chatMessage.getFileUrl());
                    media.put("thumbnail", chatMessage.getThumbnailUrl());
                    // A non-empty thumbnail path is measured for the ratio; otherwise the stored
                    // image ratio is sent.
                    media.put("ratio", (chatMessage.getThumbnail() == null || chatMessage.getThumbnail().length() <= 0) ? chatMessage.getImageRatio() : MediaUtils.getAspectRatio(chatMessage.getThumbnail()));
                    media.put("duration", chatMessage.getDuration());
                    message.put("video", media);
                    break;
                case AUDIO:
                    media = new JSONObject();
                    media.put("filePath", chatMessage.getFileUrl());
                    media.put("duration", chatMessage.getDuration());
                    message.put("audio", media);
                    break;
                case STICKER:
                    media = new JSONObject();
                    media.put("category", chatMessage.getStickerCategory());
                    media.put("name", chatMessage.getStickerName());
                    message.put("sticker", media);
                    break;
                case LOCATION:
                    media = new JSONObject();
                    media.put("lat", chatMessage.getLatitude());
                    media.put("lon", chatMessage.getLongitude());
                    message.put("location", media);
                    break;
                case FILE:
                    media = new JSONObject();
                    media.put("filePath", chatMessage.getFileUrl());
                    media.put("filename", chatMessage.getFileName());
                    media.put("length", chatMessage.getFileLength());
                    message.put("file", media);
                    break;
                case CONTACT:
                    media = new JSONObject();
                    media.put("vcard", chatMessage.getContact());
                    message.put("contact", media);
                    break;
                default:
                    break;
            }
            JSONObject customData = chatMessage.getCustomData();
            // With no custom data the metadata key is left out entirely rather than sent empty.
            if (customData != null) {
                message.put("metadata", customData);
            }
        } catch (JSONException e) {
            // A value JSON cannot hold (a non-finite ratio) fails the send: nothing is queued.
            e.printStackTrace();
            // The error goes to the listener registered in CallState.listeners under the same
            // requestId, if there is one; with none registered the failure is only printed. The
            // code is -1, and String.valueOf turns a null exception message into the text "null".
            StatusListener listener = CallState.listeners.get(requestId);
            if (listener != null) {
                listener.onError(new MilatroError(-1, String.valueOf(e.getMessage())));
            }
            return;
        }
        // type repeats the messageType already inside message. localDbId carries the message's
        // local id alongside convId.
        signalingRequest.put("message", message);
        signalingRequest.put("type", chatMessage.getType().getValue());
        signalingRequest.put("convId", chatMessage.getConversationId());
        signalingRequest.put("localDbId", chatMessage.getLocalId());
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /** The message is identified by its sequence number and creation time. */
    public static void reportChatMessage(MilatroClient client, int requestId, Message chatMessage, int status) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE_REPORT);
        signalingRequest.put("lastMsgSeq", chatMessage.getSequence());
        signalingRequest.put("lastMsgTimestamp", chatMessage.getCreatedAt());
        signalingRequest.put("status", status);
        signalingRequest.put("convId", chatMessage.getConversationId());
        signalingRequest.put("requestId", requestId);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /** newContent goes as a JSON string holding content, the form the edit push carries. */
    public static void editChatMessage(MilatroClient client, int requestId, Message chatMessage, String newText) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_EDIT_MESSAGE);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "convId", chatMessage.getConversationId());
        signalingRequest.put("msgId", chatMessage.getId());
        JSONObject newContent = new JSONObject();
        // A null newText makes put remove the key, so the string sent becomes {}; for any non-null
        // text the catch is not reached.
        try {
            newContent.put("content", newText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body goes out as text, not as a nested object: for newText "hi" the value is the
        // string {"content":"hi"}.
        signalingRequest.put("newContent", newContent.toString());
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * isPin true pins the message and false unpins it, and both values are sent.
     */
    public static void pinChatMessage(MilatroClient client, int requestId, String convId, String msgId, boolean isPin) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_PIN_MESSAGE);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "convId", convId);
        signalingRequest.put("msgId", msgId);
        signalingRequest.put("isPin", isPin);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void loadConversations(int requestId, MilatroClient client,
                                  long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAllConversations,
                                  boolean loadConversationsWithUnreadFirst, String oaId,
                                  List<Conversation.ChannelType> channelTypes,
                                  ConversationFilter.ConversationFilterChatSupportStatus conversationStatus) {
        // Both update-time bounds and the limit are always sent, even when they are 0.
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_CONVERSATION_LOAD);
        signalingRequest.put("lastUpdateGreater", lastUpdateGreater);
        signalingRequest.put("lastUpdateSmaller", lastUpdateSmaller);
        signalingRequest.put("limit", limit);
        signalingRequest.put("requestId", requestId);
        // These flags are added only when true, so false leaves the key out rather than sending
        // false.
        if (loadAllConversations) {
            signalingRequest.put("loadAllConversations", Boolean.TRUE);
        }
        if (loadConversationsWithUnreadFirst) {
            signalingRequest.put("unread", Boolean.TRUE);
        }
        // A null oaId omits the key.
        if (oaId != null) {
            signalingRequest.put("oaId", oaId);
        }
        // Channel types go out in list order. A null or empty list omits the key instead of
        // sending an empty array.
        if (channelTypes != null && channelTypes.size() > 0) {
            JSONArray channelTypeValues = new JSONArray();
            // Each entry is converted with getValue(), so a null element throws here before
            // anything is queued.
            for (int i = 0; i < channelTypes.size(); i++) {
                channelTypeValues.put(channelTypes.get(i).getValue());
            }

            signalingRequest.put("channelTypes", channelTypeValues);
        }

        // ended is sent only when a status is given.
        if (conversationStatus != null) {
            signalingRequest.put("ended", conversationStatus.getValue());
        }

        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * Both sequence bounds, sort and the two int delete options are always sent as given. Only
     * allowToLoadHistory is optional.
     */
    public static void loadChatMessages(int requestId, MilatroClient client, String convId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent, boolean allowToLoadHistory) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE_LOAD);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("seqGreater", seqGreater);
        signalingRequest.put("seqSmaller", seqSmaller);
        signalingRequest.put("convId", convId);
        signalingRequest.put("sort", sort);
        signalingRequest.put("limit", limit);
        signalingRequest.put("loadDeletedMessage", loadDeletedMessage);
        signalingRequest.put("loadDeletedMessageContent", loadDeletedMessageContent);
        // This key is added only when true; false is expressed by its absence.
        if (allowToLoadHistory) {
            signalingRequest.put("allowToLoadHistory", allowToLoadHistory);
        }
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void getConversation(int requestId, MilatroClient client, String convId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.GET_CONVERSATION);
        // A single id string is sent under the plural key convIds.
        signalingRequest.put("convIds", convId);
        signalingRequest.put("requestId", requestId);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * channelType is a raw int here, not a Conversation.ChannelType as in loadConversations.
     */
    public static void sendAgentResponse(MilatroClient client, int requestId, String convId, boolean answer, int channelType) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_AGENT_RESPONSE);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("convId", convId);
        signalingRequest.put("answer", answer);
        signalingRequest.put("channelType", channelType);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void blockChatUser(MilatroClient client, int requestId, String blockUser, String blockGroupInvite) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_BLOCK_USER);
        signalingRequest.put("requestId", requestId);
        // Both block fields are optional. When both are null the request carries only requestId.
        if (blockUser != null) {
            signalingRequest.put("blockUser", blockUser);
        }
        if (blockGroupInvite != null) {
            // The key is spelled block_group_invite with underscores, unlike the camelCase
            // blockUser.
            signalingRequest.put("block_group_invite", blockGroupInvite);
        }
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * msgIds is put as the given JSONArray. delete is an int sent unchanged.
     */
    public static void revokeChatMessage(MilatroClient client, int requestId, String convId, JSONArray msgIds, int delete) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_REVOKE_MESSAGE);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "convId", convId);
        signalingRequest.put("msgIds", msgIds);
        signalingRequest.put("delete", delete);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void setChatRole(MilatroClient client, int requestId, String convId, String userId, User.Role role) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_SET_ROLE);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "convId", convId);
        signalingRequest.put("userId", userId);
        // role must be non-null, because its value is read here before the request is queued.
        signalingRequest.put("role", role.getValue());
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * One request covers many users: the ids go as a single JSON array under userIds.
     */
    public static void getUsersInfo(MilatroClient client, int requestId, JSONArray userIds) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.GET_USER_INFO);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("userIds", userIds);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * Same keys as sendAgentResponse, without channelType.
     */
    public static void sendTransferResponse(MilatroClient client, int requestId, String convId, boolean answer) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_TRANSFER_RESPONSE);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("convId", convId);
        signalingRequest.put("answer", answer);
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /** A request on one conversation (e.g. END_CHAT, CHAT_USER_BEGIN_TYPING), plus key when given. */
    public static void sendConversationRequest(MilatroClient client, RequestType type, int requestId, String convId, String key, Object value) {
        SignalingRequest signalingRequest = new SignalingRequest(type);
        ParamSetter.fillParams(requestId, signalingRequest, "requestId", "convId", convId);
        // Only key is checked. A non-null key with a null value is still put, while a null key
        // drops value whatever it holds.
        if (key != null) {
            signalingRequest.put(key, value);
        }
        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * The wire names differ from the parameters: isEnable is sent as enable and trackId as
     * serverTrackId.
     */
    public static void enableDisableVideoRoomMedia(MilatroClient client, int requestId, String roomId, int mediaType, boolean isEnable, String trackId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        signalingRequest.put("requestId", requestId);
        signalingRequest.put("roomId", roomId);
        signalingRequest.put("mediaType", mediaType);
        signalingRequest.put("enable", isEnable);
        signalingRequest.put("serverTrackId", trackId);

        PacketSender packetSender = client.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

}
