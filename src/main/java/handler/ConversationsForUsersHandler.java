/*
 * Turns a server answer about conversations into local database rows and one callback, all on the
 * thread that calls handle. If r is 0, it walks the conversations array and skips group entries.
 * For the first one-to-one entry it upserts every participant as a user and as a participant row,
 * stores the other side's received and seen sequences, and derives the last message's state from
 * those sequences. It then inserts or updates the conversation row before calling onSuccess. The
 * listener comes from client.callbacksByRequestId; a null listener does not stop any of the
 * database writes.
 */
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
 * conversation with its participants and users, then returns it through the listener registered
 * under requestId.
 */
public final class ConversationsForUsersHandler extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        // Unlike the handlers that pass a task to the scheduler, this one parses the request and
        // writes the database inside handle itself.
        request.parse();
        try {
            Conversation storedConversation;
            int requestId = request.getInt("requestId");
            int ret = request.getInt("r");
            // The listener may be null; each later callback checks it, while the database work
            // below runs either way.
            CallbackListener<Conversation> listener = client.callbacksByRequestId.get(requestId);
            if (ret == 0) {
                ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                JSONArray conversationArray = request.getJSONArray("conversations");
                // A missing or empty array, or one of groups only, ends with error -3 instead of a
                // success.
                if (conversationArray != null && conversationArray.length() > 0) {
                    int i = 0;
                    // i only advances past group entries; the first one-to-one entry ends the
                    // whole method through the return below, so later entries are never read.
                    while (i < conversationArray.length()) {
                        JSONObject conversationObj = conversationArray.getJSONObject(i);
                        // optBoolean yields false when isGroup is absent, so such an entry counts
                        // as one-to-one.
                        boolean isGroup = conversationObj.optBoolean("isGroup");
                        if (isGroup) {
                            i = i + 1;
                        } else {
                            String convId = conversationObj.optString("convId");
                            String convLocalId = conversationObj.optString("localDbId");
                            long lastTimeNewMsg = conversationObj.optLong("lastTimeNewMsg");
                            // optInt yields 0 for a missing lastMsgType, and that 0 is what
                            // Message.Type.getType receives.
                            Message.Type lastMsgType = Message.Type.getType(conversationObj.optInt("lastMsgType"));
                            int unreadCount = conversationObj.optInt("unread");
                            long updateAt = conversationObj.optLong("lastUpdate");
                            JSONObject lastMsgObj = conversationObj.optJSONObject("lastMsg");
                            // The text stays empty when lastMsg is absent, and lastMessageJson
                            // below is empty in that case too.
                            String lastMsgContent = "";
                            if (lastMsgObj != null) {
                                lastMsgContent = lastMsgObj.optString("content");
                            }
                            String creator = conversationObj.optString("creator");
                            long createdAt = conversationObj.optLong("created");
                            String lastMsgSender = conversationObj.optString("lastMsgSender");
                            JSONObject lastMsgSenderObj = conversationObj.optJSONObject("lastMsgSenderInfo");
                            String lastMsgSenderAvatar = "";
                            String lastMsgSenderName = "";
                            if (lastMsgSenderObj != null) {
                                // The sender info only supplies the sender id when the top-level
                                // lastMsgSender is blank; its name and avatar are used whenever
                                // the object is present.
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
                            // SENT is the state given to the current user's own last message when
                            // no other participant has received it yet.
                            Message.State sendingState = Message.State.SENT;
                            Conversation.ChannelType channelType = Conversation.ChannelType.getType(conversationObj.optInt("channelType"));
                            // LEFT stays unless the current user's id appears among participants,
                            // so a conversation without participants keeps LEFT.
                            Conversation.State state = Conversation.State.LEFT;
                            String oaId = conversationObj.optString("oaId");
                            String customData = conversationObj.optString("customData");
                            // highest sequences of the other participants, then of the current user
                            long othersReceivedSeq = 0;
                            long othersSeenSeq = 0;
                            long selfReceivedSeq = 0;
                            long selfSeenSeq = 0;
                            // Holds one User per participant entry, in array order, and becomes
                            // the conversation's participant list.
                            ArrayList<User> users = new ArrayList<>();
                            if (participants != null && participants.length() > 0) {
                                int j = 0;
                                while (j < participants.length()) {
                                    JSONObject participant = participants.getJSONObject(j);
                                    String userId = participant.optString("user");
                                    // optString returns an empty string for a missing user, so
                                    // such an entry is compared, stored and added like any other
                                    // id.
                                    if (userId.equals(client.getUserId())) {
                                        state = Conversation.State.DEFAULT;
                                    }
                                    // A missing sequence field counts as 0.
                                    long receivedSeq = participant.optLong("lastMsgSeqReceived");
                                    long seenSeq = participant.optLong("lastMsgSeqSeen");
                                    // Each side keeps its maximum: with two others at received 7
                                    // and 9, othersReceivedSeq ends at 9, while the current user's
                                    // own entry only feeds the self values.
                                    if (!userId.equals(client.getUserId())) {
                                        if (receivedSeq > othersReceivedSeq) {
                                            othersReceivedSeq = receivedSeq;
                                        }
                                        if (seenSeq > othersSeenSeq) {
                                            othersSeenSeq = seenSeq;
                                        }
                                    } else {
                                        if (receivedSeq > selfReceivedSeq) {
                                            selfReceivedSeq = receivedSeq;
                                        }
                                        if (seenSeq > selfSeenSeq) {
                                            selfSeenSeq = seenSeq;
                                        }
                                    }
                                    // Missing names and avatars default to empty strings and still
                                    // overwrite whatever a stored user had.
                                    String displayName = participant.optString("displayName", "");
                                    String avatarUrl = participant.optString("avatarUrl", "");
                                    String role = participant.optString("role");
                                    // Users are upserted by id: a stored one is updated with the
                                    // new name, avatar and role, otherwise a new User is inserted.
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
                                    // Participant rows are keyed by conversation and user; an
                                    // existing row only gets its sequences refreshed, while a new
                                    // row also records the role.
                                    if (db.hasParticipant(convId, userId)) {
                                        db.updateParticipant(convId, userId, receivedSeq, seenSeq);
                                    } else {
                                        db.addParticipant(convId, userId, receivedSeq, seenSeq, User.Role.getRole(role));
                                    }
                                    users.add(participantUser);
                                    j++;
                                }
                            }
                            // An empty lastMsgSender takes the not-sender branch unless getUserId
                            // also returns an empty string.
                            boolean isSender = lastMsgSender.equals(client.getUserId());
                            Message.State lastMsgState = Message.State.DELIVERED;
                            // Worked example with convLastSeq 10: for a message from someone else,
                            // selfSeenSeq 10 gives READ and 9 leaves DELIVERED. For an own
                            // message, othersReceivedSeq 9 gives SENT and 10 gives DELIVERED, and
                            // othersSeenSeq of 10 or more turns either into READ.
                            if (!isSender) {
                                if (convLastSeq <= selfSeenSeq) {
                                    lastMsgState = Message.State.READ;
                                }
                            } else {
                                if (convLastSeq <= othersReceivedSeq) {
                                    lastMsgState = Message.State.DELIVERED;
                                } else {
                                    lastMsgState = sendingState;
                                }
                                // The seen check runs after the received check, so a message
                                // reported as seen but not as received still ends as READ.
                                if (convLastSeq <= othersSeenSeq) {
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
                            newConversation.lastMessageText = lastMsgContent;
                            // isGroup is always false here, because group entries were skipped
                            // above.
                            newConversation.group = isGroup;
                            newConversation.distinct = true;
                            newConversation.lastSenderId = lastMsgSender;
                            newConversation.lastSenderName = lastMsgSenderName;
                            newConversation.lastSenderAvatarUrl = lastMsgSenderAvatar;
                            newConversation.setName(convName);
                            newConversation.lastSeq = convLastSeq;
                            newConversation.lastMessageId = lastMsgId;
                            newConversation.lastMsgSeqReceived = lastMsgSeqReceived;
                            newConversation.oaId = oaId;
                            newConversation.customData = customData;
                            newConversation.participants = users;
                            newConversation.creatorId = creator;
                            newConversation.createdAt = createdAt;
                            newConversation.userId = client.getUserId();
                            newConversation.lastMessageJson = lastMsgObj != null ? lastMsgObj.toString() : "";
                            newConversation.lastMessageState = lastMsgState;
                            newConversation.channelType = channelType;
                            // Any channel type other than NORMAL makes the conversation a support
                            // conversation.
                            newConversation.type = (channelType != Conversation.ChannelType.NORMAL) ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                            newConversation.state = state;
                            // These status writes need only convId and the user id, so they happen
                            // even before the conversation row exists in the insert case.
                            db.saveMessageStatus(1, othersReceivedSeq, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                            db.saveMessageStatus(2, othersSeenSeq, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                            // An existing row keeps its dbId; otherwise dbId is the value that
                            // insertConversation returns.
                            storedConversation = db.getConversation(convId, client.getUserId());
                            if (storedConversation == null) {
                                // insertConversation returns a long, which is cast to int for
                                // dbId.
                                newConversation.dbId = (int) db.insertConversation(newConversation);
                            } else {
                                newConversation.dbId = storedConversation.dbId;
                                // When the stored row is newer (for example stored 2000 against
                                // incoming 1500), updatedAt, lastMessageType and lastMessageTime
                                // keep the stored values, while every other field takes the
                                // incoming one.
                                if (storedConversation.getUpdateAt() > newConversation.getUpdateAt()) {
                                    newConversation.updatedAt = storedConversation.getUpdateAt();
                                    newConversation.lastMessageType = storedConversation.getLastMsgType();
                                    newConversation.lastMessageTime = storedConversation.getLastTimeNewMsg();
                                }
                                db.updateConversation(newConversation);
                                String localId = storedConversation.getLocalId();
                                // When the stored local id is set and differs from the answer's
                                // localDbId, replaceConversationId swaps it for the new one; an
                                // absent localDbId arrives as an empty string and counts as
                                // different.
                                if (localId != null && !convLocalId.equals(localId)) {
                                    db.replaceConversationId(localId, convLocalId);
                                }
                            }
                            if (listener != null) {
                                listener.onSuccess(newConversation);
                            }
                            // Returning here skips the no-conversation error below and leaves any
                            // later array entries unread.
                            return;
                        }
                    }
                }
                // Reached with r equal to 0 when the array is missing, empty or holds only group
                // entries.
                if (listener != null) {
                    listener.onError(new MilatroError(-3, "No conversation found."));
                }
                return;
            }
            // Any nonzero r reports that code with a fixed message, and no database work happens.
            if (listener != null) {
                listener.onError(new MilatroError(ret, "Failed to get conversations."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
