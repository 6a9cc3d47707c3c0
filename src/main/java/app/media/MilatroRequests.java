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
 * caller. callManager itself must be non-null in every method.
 */
public final class MilatroRequests {

    public static void stopCall(MilatroClient callManager, String str, int i) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CALL_STOP);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "callId", str);
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void endVideoRoomCall(MilatroClient callManager, int i, String str) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.VIDEO_ROOM_END_CALL);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "callId", str);
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }


    public static void sendCallState(MilatroClient callManager, int i, String str, int i2) {
        SignalingRequest request = new SignalingRequest(RequestType.CALL_STATE);
        request.put("requestId", Integer.valueOf(i));
        request.put("callId", (Object) str);
        request.put("code", Integer.valueOf(i2));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
    }

    public static void sendVideoRoomCallState(MilatroClient callManager, int i, String str, int i2) {
        SignalingRequest request = new SignalingRequest(RequestType.VIDEO_ROOM_CALL_STATE);
        request.put("requestId", Integer.valueOf(i));
        request.put("callId", (Object) str);
        request.put("code", Integer.valueOf(i2));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(request);
        }
    }

    public static void sendCallInfo(int i, MilatroClient callManager, JSONObject jSONObject, String str) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CALL_INFO);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "callId", str);
        signalingRequest.put("info", jSONObject);
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }


    public static void registerPushDeviceToken(MilatroClient MilatroClient, String str, String str2, int i) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.PUSH_DEVICE_TOKEN_REGISTER);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("deviceType", Integer.valueOf(2));
        signalingRequest.put("production", Boolean.TRUE);
        signalingRequest.put("voip", Boolean.TRUE);
        signalingRequest.put("packageName", (Object) str2);
        signalingRequest.put("deviceToken", (Object) str);
        // Besides a null sender, a blank token also skips registration, so an empty token never
        // reaches the server. deviceType is always 2, and production and voip are always true.
        if (MilatroClient.packetSender != null && !MediaUtils.isBlank(str)) {
            MilatroClient.packetSender.enqueue(signalingRequest);
        }
    }

    public static void unregisterPushDeviceToken(MilatroClient MilatroClient, String str, String str2, String str3, int i, int i2) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
        signalingRequest.put("requestId", Integer.valueOf(i2));
        signalingRequest.put("deviceType", Integer.valueOf(2));
        signalingRequest.put("packageName", (Object) str2);
        signalingRequest.put("deviceToken", (Object) str);
        signalingRequest.put("projectId", Integer.valueOf(i));
        signalingRequest.put("userId", (Object) str3);
        // Uses the same guard as registration: a blank token sends nothing even when the sender
        // exists.
        if (MilatroClient.packetSender != null && !MediaUtils.isBlank(str)) {
            MilatroClient.packetSender.enqueue(signalingRequest);
        }
    }

    public static void sendHold(MilatroClient callManager, int i, String str, boolean z) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.HOLD);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("callId", (Object) str);
        signalingRequest.put("hold", Boolean.valueOf(z));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * The message type must be non-null, because it is read and switched on before anything is
     * queued. Its value is written twice: as messageType inside the message and as type on the
     * request.
     */
    public static void sendChatMessage(MilatroClient callManager, int i, Message chatMessage) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE);
        signalingRequest.put("requestId", Integer.valueOf(i));
        JSONObject jSONObject = new JSONObject();
        try {
            // content and text carry the same string, so any change to one key has to be made to
            // the other.
            jSONObject.put("content", chatMessage.getText());
            jSONObject.put("text", chatMessage.getText());
            jSONObject.put("messageType", chatMessage.getType().getValue());
            JSONObject jSONObject2;
            // Types without a case here, such as plain text, send only the shared fields and the
            // optional metadata.
            switch (chatMessage.getType()) {
                case PHOTO:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("filePath", chatMessage.getFileUrl());
                    jSONObject2.put("thumbnail", chatMessage.getThumbnailUrl());
                    // Prefer the ratio of the local file when one is available
                    jSONObject2.put("ratio", (chatMessage.getFilePath() == null || chatMessage.getFilePath().length() <= 0) ? chatMessage.getImageRatio() : MediaUtils.getAspectRatio(chatMessage.getFilePath()));
                    jSONObject.put("photo", jSONObject2);
                    break;
                case VIDEO:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("filePath", chatMessage.getFileUrl());
                    jSONObject2.put("thumbnail", chatMessage.getThumbnailUrl());
                    // A non-empty thumbnail path is measured for the ratio; otherwise the stored
                    // image ratio is sent.
                    jSONObject2.put("ratio", (chatMessage.getThumbnail() == null || chatMessage.getThumbnail().length() <= 0) ? chatMessage.getImageRatio() : MediaUtils.getAspectRatio(chatMessage.getThumbnail()));
                    jSONObject2.put("duration", chatMessage.getDuration());
                    jSONObject.put("video", jSONObject2);
                    break;
                case AUDIO:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("filePath", chatMessage.getFileUrl());
                    jSONObject2.put("duration", chatMessage.getDuration());
                    jSONObject.put("audio", jSONObject2);
                    break;
                case STICKER:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("category", chatMessage.getStickerCategory());
                    jSONObject2.put("name", chatMessage.getStickerName());
                    jSONObject.put("sticker", jSONObject2);
                    break;
                case LOCATION:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("lat", chatMessage.getLatitude());
                    jSONObject2.put("lon", chatMessage.getLongitude());
                    jSONObject.put("location", jSONObject2);
                    break;
                case FILE:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("filePath", chatMessage.getFileUrl());
                    jSONObject2.put("filename", chatMessage.getFileName());
                    jSONObject2.put("length", chatMessage.getFileLength());
                    jSONObject.put("file", jSONObject2);
                    break;
                case CONTACT:
                    jSONObject2 = new JSONObject();
                    jSONObject2.put("vcard", chatMessage.getContact());
                    jSONObject.put("contact", jSONObject2);
                    break;
                default:
                    break;
            }
            JSONObject customData = chatMessage.getCustomData();
            // With no custom data the metadata key is left out entirely rather than sent empty.
            if (customData != null) {
                jSONObject.put("metadata", customData);
            }
        } catch (JSONException e) {
            // A value JSON cannot hold (a non-finite ratio) fails the send: nothing is queued.
            e.printStackTrace();
            StatusListener listener = CallState.listeners.get(i);
            if (listener != null) {
                listener.onError(new MilatroError(-1, String.valueOf(e.getMessage())));
            }
            return;
        }
        signalingRequest.put("message", jSONObject);
        signalingRequest.put("type", Short.valueOf(chatMessage.getType().getValue()));
        signalingRequest.put("convId", (Object) chatMessage.getConversationId());
        signalingRequest.put("localDbId", (Object) chatMessage.getLocalId());
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /**
     * The message is identified by its sequence number and creation time; the int parameter named
     * message is the status code.
     */
    public static void reportChatMessage(MilatroClient callManager, int i, Message chatMessage, int message) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE_REPORT);
        signalingRequest.put("lastMsgSeq", Long.valueOf(chatMessage.getSequence()));
        signalingRequest.put("lastMsgTimestamp", Long.valueOf(chatMessage.getCreatedAt()));
        signalingRequest.put("status", Integer.valueOf(message));
        signalingRequest.put("convId", (Object) chatMessage.getConversationId());
        signalingRequest.put("requestId", Integer.valueOf(i));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /** newContent goes as a JSON string holding content, the form the edit push carries. */
    public static void editChatMessage(MilatroClient callManager, int i, Message chatMessage, String newText) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_EDIT_MESSAGE);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "convId", chatMessage.getConversationId());
        signalingRequest.put("msgId", (Object) chatMessage.getId());
        JSONObject newContent = new JSONObject();
        try {
            newContent.put("content", newText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        signalingRequest.put("newContent", (Object) newContent.toString());
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void pinChatMessage(MilatroClient callManager, int i, String str, String msgId, boolean isPin) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_PIN_MESSAGE);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "convId", str);
        signalingRequest.put("msgId", (Object) msgId);
        signalingRequest.put("isPin", Boolean.valueOf(isPin));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void loadConversations(int i, MilatroClient callManager,
                                  long j, long j2, int i2, boolean loadAllConversations,
                                  boolean loadConversationsWithUnreadFirst, String oaId,
                                  List<Conversation.ChannelType> channelTypes,
                                  ConversationFilter.ConversationFilterChatSupportStatus conversationStatus) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_CONVERSATION_LOAD);
        signalingRequest.put("lastUpdateGreater", Long.valueOf(j));
        signalingRequest.put("lastUpdateSmaller", Long.valueOf(j2));
        signalingRequest.put("limit", Integer.valueOf(i2));
        signalingRequest.put("requestId", Integer.valueOf(i));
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
            signalingRequest.put("oaId", (Object) oaId);
        }
        // Channel types go out in list order. A null or empty list omits the key instead of
        // sending an empty array.
        if (channelTypes != null && channelTypes.size() > 0) {
            JSONArray channelTypesStrArray = new JSONArray();
            for (int i1 = 0; i1 < channelTypes.size(); i1++) {
                channelTypesStrArray.put(channelTypes.get(i1).getValue());
            }

            signalingRequest.put("channelTypes", channelTypesStrArray);
        }

        // ended is sent only when a status is given.
        if (conversationStatus != null) {
            signalingRequest.put("ended", Short.valueOf(conversationStatus.getValue()));
        }

        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void loadChatMessages(int i, MilatroClient callManager, String str, long j, long j2, int i2, String str2, int i3, int i4, boolean allowToLoadHistory) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_MESSAGE_LOAD);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("seqGreater", Long.valueOf(j));
        signalingRequest.put("seqSmaller", Long.valueOf(j2));
        signalingRequest.put("convId", (Object) str);
        signalingRequest.put("sort", (Object) str2);
        signalingRequest.put("limit", Integer.valueOf(i2));
        signalingRequest.put("loadDeletedMessage", Integer.valueOf(i3));
        signalingRequest.put("loadDeletedMessageContent", Integer.valueOf(i4));
        // This key is added only when true; false is expressed by its absence.
        if (allowToLoadHistory) {
            signalingRequest.put("allowToLoadHistory", Boolean.valueOf(allowToLoadHistory));
        }
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void getConversation(int i, MilatroClient callManager, String str) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.GET_CONVERSATION);
        // A single id string is sent under the plural key convIds.
        signalingRequest.put("convIds", (Object) str);
        signalingRequest.put("requestId", Integer.valueOf(i));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void sendAgentResponse(MilatroClient callManager, int i, String str, boolean z, int i2) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_AGENT_RESPONSE);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("convId", (Object) str);
        signalingRequest.put("answer", Boolean.valueOf(z));
        signalingRequest.put("channelType", Integer.valueOf(i2));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void blockChatUser(MilatroClient callManager, int i, String str, String blockGroupInvite) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_BLOCK_USER);
        signalingRequest.put("requestId", Integer.valueOf(i));
        // Both block fields are optional. When both are null the request carries only requestId.
        if (str != null) {
            signalingRequest.put("blockUser", (Object) str);
        }
        if (blockGroupInvite != null) {
            signalingRequest.put("block_group_invite", (Object) blockGroupInvite);
        }
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void revokeChatMessage(MilatroClient callManager, int i, String str, JSONArray jSONArray, int i2) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_REVOKE_MESSAGE);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "convId", str);
        signalingRequest.put("msgIds", jSONArray);
        signalingRequest.put("delete", Integer.valueOf(i2));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void setChatRole(MilatroClient callManager, int i, String str, String str2, User.Role role) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_SET_ROLE);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "convId", str);
        signalingRequest.put("userId", (Object) str2);
        // role must be non-null, because its value is read here before the request is queued.
        signalingRequest.put("role", (Object) role.getValue());
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void getUsersInfo(MilatroClient callManager, int i, JSONArray userIds) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.GET_USER_INFO);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("userIds", userIds);
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void sendTransferResponse(MilatroClient callManager, int i, String str, boolean z) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.CHAT_TRANSFER_RESPONSE);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("convId", (Object) str);
        signalingRequest.put("answer", Boolean.valueOf(z));
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    /** A request on one conversation (e.g. END_CHAT, CHAT_USER_BEGIN_TYPING), plus key when given. */
    public static void sendConversationRequest(MilatroClient callManager, RequestType type, int i, String str, String key, Object value) {
        SignalingRequest signalingRequest = new SignalingRequest(type);
        ParamSetter.fillParams(i, signalingRequest, "requestId", "convId", str);
        if (key != null) {
            signalingRequest.put(key, value);
        }
        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

    public static void enableDisableVideoRoomMedia(MilatroClient callManager, int i, String roomId, int mediaType, boolean isEnable, String trackId) {
        SignalingRequest signalingRequest = new SignalingRequest(RequestType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        signalingRequest.put("requestId", Integer.valueOf(i));
        signalingRequest.put("roomId", (Object) roomId);
        signalingRequest.put("mediaType", Integer.valueOf(mediaType));
        signalingRequest.put("enable", Boolean.valueOf(isEnable));
        signalingRequest.put("serverTrackId", (Object) trackId);

        PacketSender packetSender = callManager.packetSender;
        if (packetSender != null) {
            packetSender.enqueue(signalingRequest);
        }
    }

}
