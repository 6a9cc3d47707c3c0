package handler;

import app.media.MediaUtils;
import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import signaling.SignalingRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the answer listing conversations for given users. It stores the first one-to-one
 * conversation with its participants and users, then returns it through the listener found in B
 * under requestId.
 */
public final class ConversationsForUsersHandler extends MessageHandler {
    @Override // handler.MessageHandler
    public final void handle(MilatroClient capturedThis, SignalingRequest request) {
        // Unlike the handlers that pass a task to l, this one parses the request and writes the
        // database inside handle itself.
        request.parse();
        try {
            Conversation conversation;
            int requestId = request.getInt("requestId");
            int ret = request.getInt("r");
            CallbackListener listener = capturedThis.callbacksByRequestId.get(requestId);
            if (ret == 0) {
                ConversationDatabase db = ConversationDatabase.getInstance(capturedThis.context);
                JSONArray conversationArray = request.getJSONArray("conversations");
                // A missing or empty array, or one of groups only, ends with error -3 instead of a
                // success.
                if (conversationArray != null && conversationArray.length() > 0) {
                    int i = 0;
                    while (i < conversationArray.length()) {
                        JSONObject conversationObj = conversationArray.getJSONObject(i);
                        boolean isGroup = conversationObj.optBoolean("isGroup");
                        // Group entries are skipped. The first non-group entry is the only one
                        // stored and reported, and later entries are not read.
                        if (isGroup) {
                            i = i + 1;
                        } else {
                            String convId = conversationObj.optString("convId");
                            String convLocalId = conversationObj.optString("localDbId");
                            long lastTimeNewMsg = conversationObj.optLong("lastTimeNewMsg");
                            Message.Type lastMsgType = Message.Type.getType(conversationObj.optInt("lastMsgType"));
                            int unreadCount = conversationObj.optInt("unread");
                            long updateAt = conversationObj.optLong("lastUpdate");
                            JSONObject lastMsgObj = conversationObj.optJSONObject("lastMsg");
                            String lastMsg = "";
                            if (lastMsgObj != null) {
                                lastMsg = lastMsgObj.optString("content");
                            }
                            String owner = conversationObj.optString("creator");
                            long createdAt = conversationObj.optLong("created");
                            String lastMsgSender = conversationObj.optString("lastMsgSender");
                            JSONObject lastMsgSenderObj = conversationObj.optJSONObject("lastMsgSenderInfo");
                            String lastMsgSenderAvatar = "";
                            String lastMsgSenderName = "";
                            if (lastMsgSenderObj != null) {
                                // When lastMsgSender is blank, the sender falls back to the user
                                // field of lastMsgSenderInfo. optString returns "" for absent
                                // keys, so lastMsgSender is never null below.
                                if (MediaUtils.isBlank(lastMsgSender)) {
                                    lastMsgSender = lastMsgSenderObj.optString("user");
                                }
                                lastMsgSenderName = lastMsgSenderObj.optString("display_name");
                                lastMsgSenderAvatar = lastMsgSenderObj.optString("avatar_url");
                            }
                            String convName = conversationObj.optString("convName");
                            JSONArray participants = conversationObj.optJSONArray("participants");
                            long convLastSeq = conversationObj.optLong("convLastSeq");
                            String lastMsgId = conversationObj.optString("lastMsgId");
                            long lastMsgSeqReceived = conversationObj.optLong("lastMsgSeqReceived");
                            Message.State sendingState = Message.State.SENT;
                            Conversation.ChannelType channelType = Conversation.ChannelType.getType(conversationObj.optInt("channelType"));
                            // Stays LEFT unless the current user appears among the participants,
                            // in which case it becomes DEFAULT.
                            Conversation.State state2 = Conversation.State.LEFT;
                            String tag = conversationObj.optString("oaId");
                            String customData = conversationObj.optString("customData");
                            // highest sequences of the other participants, then of the current user
                            long minReceivedSeq = 0;
                            long minSeenSeq = 0;
                            long maxReceivedSeq = 0;
                            long maxSeenSeq = 0;
                            ArrayList<User> users = new ArrayList<>();
                            if (participants != null && participants.length() > 0) {
                                int j = 0;
                                while (j < participants.length()) {
                                    JSONObject participant = participants.getJSONObject(j);
                                    String userId = participant.optString("user");
                                    if (userId.equals(capturedThis.getUserId())) {
                                        state2 = Conversation.State.DEFAULT;
                                    }
                                    // A missing sequence field counts as 0.
                                    long receivedSeq = participant.optLong("lastMsgSeqReceived");
                                    long seenSeq = participant.optLong("lastMsgSeqSeen");
                                    if (!userId.equals(capturedThis.getUserId())) {
                                        if (receivedSeq > minReceivedSeq) {
                                            minReceivedSeq = receivedSeq;
                                        }
                                        if (seenSeq > minSeenSeq) {
                                            minSeenSeq = seenSeq;
                                        }
                                    } else {
                                        if (receivedSeq > maxReceivedSeq) {
                                            maxReceivedSeq = receivedSeq;
                                        }
                                        if (seenSeq > maxSeenSeq) {
                                            maxSeenSeq = seenSeq;
                                        }
                                    }
                                    String displayName = participant.optString("displayName", "");
                                    String avatarUrl = participant.optString("avatarUrl", "");
                                    String role = participant.optString("role");
                                    // A user already in the database is updated; otherwise it is
                                    // inserted. Name and avatar are overwritten with the server's
                                    // values, or "" when absent.
                                    User participantUser = db.getUser(userId);
                                    boolean isExisting = false;
                                    if (participantUser == null) {
                                        participantUser = new User(userId);
                                    } else {
                                        isExisting = true;
                                    }
                                    participantUser.setName(displayName);
                                    participantUser.setAvatarUrl(avatarUrl);
                                    User.Role userRole = User.Role.getRole(role);
                                    participantUser.setRole(userRole);
                                    if (isExisting) {
                                        db.updateUser(participantUser);
                                    } else {
                                        db.insertUser(participantUser);
                                    }
                                    if (db.hasParticipant(convId, userId)) {
                                        db.updateParticipant(convId, userId, receivedSeq, seenSeq);
                                    } else {
                                        db.addParticipant(convId, userId, receivedSeq, seenSeq, User.Role.getRole(role));
                                    }
                                    users.add(participantUser);
                                    j++;
                                }
                            }
                            // This sets the state of the last message. When someone else sent it,
                            // it is READ once the current user's seen sequence reaches
                            // convLastSeq, else DELIVERED. When the current user sent it, it is
                            // SENT until another participant has received it, then DELIVERED, then
                            // READ once another participant has seen it. Example with convLastSeq
                            // 10: others received 9 gives SENT; received 10 and seen 8 gives
                            // DELIVERED; seen 10 gives READ.
                            boolean isSender = lastMsgSender.equals(capturedThis.getUserId());
                            Message.State lastMsgState = Message.State.DELIVERED;
                            if (!isSender) {
                                if (convLastSeq <= maxSeenSeq) {
                                    lastMsgState = Message.State.READ;
                                }
                            } else {
                                if (convLastSeq <= minReceivedSeq) {
                                    lastMsgState = Message.State.DELIVERED;
                                } else {
                                    lastMsgState = sendingState;
                                }
                                if (convLastSeq <= minSeenSeq) {
                                    lastMsgState = Message.State.READ;
                                }
                            }
                            Conversation newConversation = new Conversation();
                            newConversation.id = convId;
                            newConversation.localId = convLocalId;
                            newConversation.lastMessageTime = lastTimeNewMsg;
                            newConversation.lastMessageType = lastMsgType;
                            newConversation.unreadCount = unreadCount;
                            newConversation.updatedAt = updateAt;
                            newConversation.lastMessageText = lastMsg;
                            newConversation.group = isGroup;
                            newConversation.distinct = true;
                            newConversation.lastSenderId = lastMsgSender;
                            newConversation.lastSenderName = lastMsgSenderName;
                            newConversation.lastSenderAvatarUrl = lastMsgSenderAvatar;
                            newConversation.setName(convName);
                            newConversation.lastSeq = convLastSeq;
                            newConversation.lastMessageId = lastMsgId;
                            newConversation.lastMsgSeqReceived = lastMsgSeqReceived;
                            newConversation.oaId = tag;
                            newConversation.customData = customData;
                            newConversation.participants = users;
                            newConversation.creatorId = owner;
                            newConversation.createdAt = createdAt;
                            newConversation.userId = capturedThis.getUserId();
                            newConversation.lastMessageJson = lastMsgObj != null ? lastMsgObj.toString() : "";
                            newConversation.lastMessageState = lastMsgState;
                            newConversation.channelType = channelType;
                            // Every channel type other than NORMAL makes the conversation SUPPORT.
                            newConversation.type = (channelType != Conversation.ChannelType.NORMAL) ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                            newConversation.state = state2;
                            // Applies the other participants' highest received and seen sequences
                            // to this user's SEND messages in convId.
                            db.saveMessageStatus(1, minReceivedSeq, convId, capturedThis.getUserId(), Message.MsgType.SEND.getValue());
                            db.saveMessageStatus(2, minSeenSeq, convId, capturedThis.getUserId(), Message.MsgType.SEND.getValue());
                            // An existing row keeps its dbId; otherwise dbId is the value that
                            // insertConversation returns.
                            conversation = ConversationDatabase.getInstance(capturedThis.context).getConversation(convId, capturedThis.getUserId());
                            if (conversation == null) {
                                newConversation.dbId = (int) ConversationDatabase.getInstance(capturedThis.context).insertConversation(newConversation);
                            } else {
                                newConversation.dbId = conversation.dbId;
                                // The stored update time, last message type and last new-message
                                // time are kept when the stored row is newer. For example, stored
                                // 2000 and server 1500 keeps 2000.
                                if (conversation.getUpdateAt() > newConversation.getUpdateAt()) {
                                    newConversation.updatedAt = conversation.getUpdateAt();
                                    newConversation.lastMessageType = conversation.getLastMsgType();
                                    newConversation.lastMessageTime = conversation.getLastTimeNewMsg();
                                }
                                ConversationDatabase.getInstance(capturedThis.context).updateConversation(newConversation);
                                String localId = conversation.getLocalId();
                                // A stored local id that differs from the server's localDbId is
                                // replaced by it; a null stored id is left alone.
                                if (localId != null && !convLocalId.equals(localId)) {
                                    ConversationDatabase.getInstance(capturedThis.context).replaceConversationId(localId, convLocalId);
                                }
                            }
                            if (listener != null) {
                                listener.onSuccess(newConversation);
                                return;
                            }
                            return;
                        }
                    }
                }
                if (listener != null) {
                    listener.onError(new MilatroError(-3, "No conversation found."));
                    return;
                }
                return;
            }
            // A nonzero r is passed on as the error code.
            if (listener != null) {
                listener.onError(new MilatroError(ret, "Failed to get conversations."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
