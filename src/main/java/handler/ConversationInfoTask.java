/*
 * Turns a conversation-info response into one Conversation for the CallbackListener stored in the
 * client under the request id. On result code 0, run reads the first entry of listConvs and builds
 * the conversation from it. Along the way it updates or inserts each participant's user and
 * membership rows in ConversationDatabase and saves the delivered and seen maxima. It then derives
 * the last message's state from those maxima and, when a local row exists, updates that row while
 * keeping newer stored timestamps. A non-zero code or an empty list reaches the listener as a
 * MilatroError, and JSON failures are only printed.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import app.media.MediaUtils;
import app.order.ConversationDatabase;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationInfoTask implements Runnable {

    private final SignalingRequest request;
    /**
     * Supplies the current user id, the database context and the callback map used by run.
     */
    private final MilatroClient client;

    /**
     * Package-private, so only code in this package, such as ConversationInfoHandler, creates the
     * task.
     */
    ConversationInfoTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        // The request is parsed before any getter below reads from it.
        request.parse();

        try {
            int rc = request.getInt("r");
            int requestId = request.getInt("requestId");
            // May be null when nothing was registered for this request id, so each callback below
            // checks for null first.
            CallbackListener<Conversation> listener =
                    client.callbacksByRequestId.get(requestId);
            // Result code 0 means success; any other value falls to the default branch and is
            // reported as the error code.
            switch (rc) {
                case 0: {
                    ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                    JSONArray jsonArray = request.getJSONArray("listConvs");
                    // Only the first entry is used even if more are sent. An absent or empty array
                    // reports error -3 instead.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String id = jsonObject.optString("convId");
                        String localId = jsonObject.optString("localDbId");
                        long lastTimeNewMessage = jsonObject.optLong("lastTimeNewMsg");
                        Message.Type lastMsgType = Message.Type.getType(jsonObject.optInt("lastMsgType"));
                        int unread = jsonObject.optInt("unread");
                        long updateAt = jsonObject.optLong("lastUpdate");
                        JSONObject lastMsg = jsonObject.optJSONObject("lastMsg");
                        // Stays empty when lastMsg is missing; lastMessageJson below is then an
                        // empty string as well.
                        String lastMsgContent = "";
                        if (lastMsg != null) {
                            lastMsgContent = lastMsg.optString("content");
                        }
                        String creator = jsonObject.optString("creator");
                        long created = jsonObject.optLong("created");
                        boolean group = jsonObject.optBoolean("isGroup");
                        // A non-group conversation is always distinct. A group reads isDistinct
                        // and counts as distinct when the key is absent.
                        boolean isDistinct = true;
                        if (group) {
                            isDistinct = jsonObject.optBoolean("isDistinct", true);
                        }
                        String lastMsgSender = jsonObject.optString("lastMsgSender");
                        JSONObject lastMsgSenderInfo =
                                jsonObject.optJSONObject("lastMsgSenderInfo");
                        String lastMsgSenderName = "";
                        String lastMsgSenderAvatar = "";
                        if (lastMsgSenderInfo != null) {
                            // The top-level lastMsgSender takes priority, and the sender info's
                            // user id fills it only when it is blank. Name and avatar come from
                            // the sender info whenever that object is present.
                            if (MediaUtils.isBlank(lastMsgSender)) {
                                lastMsgSender = lastMsgSenderInfo.optString("user");
                            }
                            lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                            lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                        }
                        String convName = jsonObject.optString("convName");
                        JSONArray participants = jsonObject.optJSONArray("participants");
                        long convLastSeq = jsonObject.optLong("convLastSeq");
                        String lastMsgId = jsonObject.optString("lastMsgId");
                        long lastMsgSeqReceived = jsonObject.optLong("lastMsgSeqReceived");
                        // Starts as SENT and is raised to DELIVERED below only when the current
                        // user sent the last message.
                        Message.State lastMsgState = Message.State.SENT;
                        String pinMsgId = jsonObject.optString("pinMsgId", "");
                        int channelType = jsonObject.optInt("channelType");
                        boolean ended = jsonObject.optBoolean("ended");
                        String oaId = jsonObject.optString("oaId");
                        String customData = jsonObject.optString("customData");
                        Conversation conversation = new Conversation();
                        conversation.id = id;
                        conversation.localId = localId;
                        conversation.lastMessageTime = lastTimeNewMessage;
                        conversation.lastMessageType = lastMsgType;
                        conversation.unreadCount = unread;
                        conversation.updatedAt = updateAt;
                        conversation.lastMessageText = lastMsgContent;
                        conversation.group = group;
                        conversation.distinct = isDistinct;
                        conversation.lastSenderId = lastMsgSender;
                        conversation.lastSenderName = lastMsgSenderName;
                        conversation.lastSenderAvatarUrl = lastMsgSenderAvatar;
                        conversation.setName(convName);
                        conversation.lastSeq = convLastSeq;
                        conversation.lastMessageId = lastMsgId;
                        conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                        conversation.pinnedMsgId = pinMsgId;
                        conversation.channelType = Conversation.ChannelType.getType(channelType);
                        // Channel type 0 maps to DEFAULT, and any other value, for example 2, maps
                        // to SUPPORT.
                        conversation.type = channelType == 0 ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
                        conversation.ended = ended;
                        conversation.oaId = oaId;
                        conversation.customData = customData;
                        ArrayList<User> participantsList = new ArrayList<>();
                        // These four maxima start at 0, so a conversation with no participants
                        // treats nothing as delivered or seen by anyone.
                        long deliveredMax = 0;
                        long seenMax = 0;
                        long selfDeliveredMax = 0;
                        long selfSeenMax = 0;
                        // Stays LEFT unless the current user's id appears among the participants,
                        // in which case it becomes DEFAULT.
                        Conversation.State state = Conversation.State.LEFT;
                        if (participants != null && participants.length() > 0) {
                            for (int j = 0; j < participants.length(); j++) {
                                JSONObject par = participants.getJSONObject(j);
                                String userId = par.optString("user");
                                if (userId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                }
                                long participantDelivered = par.optLong("lastMsgSeqReceived");
                                long participantSeen = par.optLong("lastMsgSeqSeen");
                                // Other participants feed deliveredMax and seenMax, and the
                                // current user feeds the self maxima. Repeated entries keep the
                                // largest value.
                                if (!userId.equals(client.getUserId())) {
                                    if (participantDelivered > deliveredMax) {
                                        deliveredMax = participantDelivered;
                                    }
                                    if (participantSeen > seenMax) {
                                        seenMax = participantSeen;
                                    }
                                } else {
                                    if (participantDelivered > selfDeliveredMax) {
                                        selfDeliveredMax = participantDelivered;
                                    }
                                    if (participantSeen > selfSeenMax) {
                                        selfSeenMax = participantSeen;
                                    }
                                }
                                String participantName = par.optString("displayName", "");
                                String participantAvatar = par.optString("avatarUrl", "");
                                String role = par.optString("role");
                                // Each participant's user row is updated when it exists and
                                // inserted otherwise. The name, avatar and role from this entry
                                // overwrite the stored values, and a missing name or avatar
                                // becomes an empty string.
                                User user = db.getUser(userId);
                                boolean isExist = user != null;
                                if (!isExist) {
                                    user = new User(userId);
                                }
                                user.setName(participantName);
                                user.setAvatarUrl(participantAvatar);
                                user.setRole(User.Role.getRole(role));
                                if (isExist) {
                                    db.updateUser(user);
                                } else {
                                    db.insertUser(user);
                                }
                                // Membership is checked per conversation and user, then updated or
                                // added with this participant's own delivered and seen sequences;
                                // only a new row receives the role.
                                boolean isMemberExist = db.hasParticipant(id, userId);
                                if (isMemberExist) {
                                    db.updateParticipant(id, userId, participantDelivered,
                                            participantSeen);
                                } else {
                                    db.addParticipant(id, userId, participantDelivered, participantSeen, User.Role.getRole(role));
                                }
                                // One user is added per array item, so a user listed twice appears
                                // twice in the participants list.
                                participantsList.add(user);
                            }
                        }
                        // For a message from someone else, the state is DELIVERED, or READ once
                        // the current user has seen up to convLastSeq. With convLastSeq 10, a
                        // selfSeenMax of 10 gives READ and 9 gives DELIVERED. For the user's own
                        // message, SENT becomes DELIVERED when another participant received
                        // sequence 10 or later, and READ when another participant has seen it.
                        Message.State seenState;
                        if (!lastMsgSender.equals(client.getUserId())) {
                            seenState = Message.State.DELIVERED;
                            if (convLastSeq <= selfSeenMax) {
                                seenState = Message.State.READ;
                            }
                        } else {
                            if (convLastSeq <= deliveredMax) {
                                lastMsgState = Message.State.DELIVERED;
                            }
                            seenState = lastMsgState;
                            if (convLastSeq <= seenMax) {
                                seenState = Message.State.READ;
                            }
                        }
                        // These statuses are saved before the stored conversation is looked up, so
                        // they are written even when no local conversation row exists.
                        db.saveMessageStatus(1, deliveredMax, id,
                                client.getUserId(), Message.MsgType.SEND.getValue());
                        db.saveMessageStatus(2, seenMax, id,
                                client.getUserId(), Message.MsgType.SEND.getValue());
                        conversation.participants = participantsList;
                        conversation.creatorId = creator;
                        conversation.createdAt = created;
                        conversation.userId = client.getUserId();
                        conversation.lastMessageJson = lastMsg == null ? "" : lastMsg.toString();
                        conversation.lastMessageState = seenState;
                        conversation.state = state;
                        // The lookup uses the server id and the current user. Without a stored
                        // row, the conversation is not written here, but the listener still
                        // receives the built object.
                        Conversation storedConversation = db.getConversation(id, client.getUserId());
                        if (storedConversation != null) {
                            // Reusing the stored row id makes updateConversation target that same
                            // row.
                            conversation.dbId = storedConversation.dbId;
                            // Keep the newer last-message data already stored locally
                            if (storedConversation.getUpdateAt() > conversation.getUpdateAt()) {
                                // For example, a stored time of 500 against a server time of 400
                                // keeps 500, along with the stored last-message type and time; all
                                // other fields still come from the server.
                                conversation.updatedAt = storedConversation.getUpdateAt();
                                conversation.lastMessageType = storedConversation.getLastMsgType();
                                conversation.lastMessageTime = storedConversation.getLastTimeNewMsg();
                            }
                            db.updateConversation(conversation);
                            String storedLocalId = storedConversation.getLocalId();
                            // When the server's localDbId differs from the stored local id, the
                            // stored one is replaced with it. A null stored id skips this step.
                            if (storedLocalId != null && !localId.equals(storedLocalId)) {
                                db.replaceConversationId(storedLocalId, localId);
                            }
                        }
                        if (listener != null) {
                            // The listener gets the merged object, including any stored timestamps
                            // kept above.
                            listener.onSuccess(conversation);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(-3, "No conversation found."));
                        }
                    }
                    break;
                }
                default:
                    if (listener != null) {
                        // The server's own code is passed through, so a code of 5 becomes
                        // MilatroError(5, ...).
                        listener.onError(new MilatroError(rc, "Fail to get the conversation info."));
                        break;
                    }
            }
        } catch (JSONException e) {
            // A malformed payload is only printed, and the listener is not called in that case.
            e.printStackTrace();
        }
    }
}
