/*
 * Converts a conversation-list response into a list of Conversation objects for the
 * CallbackListener stored in the client under the request id. For each entry of listConvs, run
 * builds a conversation and updates or inserts its participants' user and membership rows. It also
 * saves the delivered and seen maxima and derives the last message's state. It then inserts the
 * conversation, or reconciles it with the stored row by update time. The listener receives the
 * whole list once, newest first. A non-zero code or an empty list reports a MilatroError instead,
 * and JSON failures are only printed.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.media.MediaUtils;
import app.order.ConversationDatabase;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListTask implements Runnable {

    private final SignalingRequest request;
    /**
     * Supplies the current user id, the database context and the callback map used by run.
     */
    private final MilatroClient client;

    /**
     * Package-private, so only code in this package, such as ConversationListHandler, creates the
     * task.
     */
    ConversationListTask(SignalingRequest request, MilatroClient client) {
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
            CallbackListener<List<Conversation>> listener =
                    client.callbacksByRequestId.get(requestId);
            // Receives one conversation per array entry: either the freshly built one, or the
            // stored one when that is newer.
            ArrayList<Conversation> listConversations = new ArrayList<>();
            // Result code 0 means success; any other value falls to the default branch and is
            // reported as the error code.
            switch (rc) {
                case 0: {
                    ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                    JSONArray jsonArray = request.getJSONArray("listConvs");
                    // An absent or empty array reports error -3, and no list is delivered.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.optString("convId");
                            String localId = jsonObject.optString("localDbId");
                            long lastTimeNewMessage = jsonObject.optLong("lastTimeNewMsg");
                            Message.Type lastMsgType = Message.Type.getType(jsonObject.optInt("lastMsgType"));
                            int unread = jsonObject.optInt("unread");
                            long updateAt = jsonObject.optLong("lastUpdate");
                            long created = jsonObject.optLong("created");
                            // The creator is read only when the entry has a lastMsg; otherwise it
                            // stays empty.
                            String creator = "";
                            JSONObject lastMsg = jsonObject.optJSONObject("lastMsg");
                            String lastMsgContent = "";
                            if (lastMsg != null) {
                                creator = jsonObject.optString("creator");
                                lastMsgContent = lastMsg.optString("content", "");
                                // For notification messages, the whole lastMsg JSON becomes the
                                // text instead of its content field.
                                if (lastMsgType == Message.Type.NOTIFICATION) {
                                    lastMsgContent = lastMsg.toString();
                                }
                            }
                            boolean group = jsonObject.optBoolean("isGroup");
                            String lastMsgSender = jsonObject.optString("lastMsgSender");
                            JSONObject lastMsgSenderInfo =
                                    jsonObject.optJSONObject("lastMsgSenderInfo");
                            String lastMsgSenderName = "";
                            String lastMsgSenderAvatar = "";
                            // The top-level lastMsgSender takes priority, and the sender info's
                            // user id fills it only when it is blank. Name and avatar come from
                            // the sender info whenever that object is present.
                            if (lastMsgSenderInfo != null) {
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
                            // Starts as SENT and is raised to DELIVERED below only when the
                            // current user sent the last message.
                            Message.State lastMsgState = Message.State.SENT;
                            String pinMsgId = jsonObject.optString("pinMsgId", "");
                            int channelType = jsonObject.optInt("channelType");
                            boolean ended = jsonObject.optBoolean("ended");
                            String oaId = jsonObject.optString("oaId");
                            String customData = jsonObject.optString("customData");
                            // A non-group conversation is always distinct. A group reads
                            // isDistinct and counts as distinct when the key is absent.
                            boolean isDistinct = true;
                            if (group) {
                                isDistinct = jsonObject.optBoolean("isDistinct", true);
                            }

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
                            // Channel type 0 maps to DEFAULT, and any other value, for example 3,
                            // maps to SUPPORT.
                            conversation.type = channelType == 0 ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
                            conversation.ended = ended;
                            conversation.oaId = oaId;
                            conversation.customData = customData;
                            ArrayList<User> participantsList = new ArrayList<>();
                            // These maxima are reset for each conversation and start at 0, so an
                            // entry with no participants treats nothing as delivered or seen.
                            long deliveredMax = 0;
                            long seenMax = 0;
                            long selfDeliveredMax = 0;
                            long selfSeenMax = 0;
                            // Stays LEFT unless the current user's id appears among this
                            // conversation's participants, in which case it becomes DEFAULT.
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
                                    String role = par.optString("role");
                                    // Other participants feed deliveredMax and seenMax, and the
                                    // current user's own entries feed the self maxima. Repeated
                                    // entries for one user keep the largest value.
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
                                    // Each participant's user row is updated when it exists and
                                    // inserted otherwise. The name, avatar and role from this
                                    // entry overwrite the stored values, and a missing name or
                                    // avatar becomes an empty string.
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
                                    // Membership is checked per conversation and user, then
                                    // updated or added with this participant's own delivered and
                                    // seen sequences; only a new row receives the role.
                                    boolean isMemberExist = db.hasParticipant(id, userId);
                                    if (isMemberExist) {
                                        db.updateParticipant(id, userId, participantDelivered,
                                                participantSeen);
                                    } else {
                                        db.addParticipant(id, userId, participantDelivered, participantSeen, User.Role.getRole(role));
                                    }
                                    // One user is added per array item, so a user listed twice
                                    // appears twice in the participants list.
                                    participantsList.add(user);
                                }
                            }
                            // For a message from someone else, the state is DELIVERED, or READ
                            // once the current user has seen up to convLastSeq. With convLastSeq
                            // 7, a selfSeenMax of 7 gives READ and 6 gives DELIVERED. For the
                            // user's own message, SENT becomes DELIVERED when another participant
                            // received sequence 7 or later, and READ when another participant has
                            // seen it.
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
                            // These statuses are saved before the stored conversation is checked,
                            // so they are written even when the stored copy is kept.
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
                            // The lookup uses the server id and the current user, and decides
                            // between inserting the conversation and reconciling it with the
                            // stored row.
                            Conversation storedConversation = db.getConversation(id, client.getUserId());
                            if (storedConversation == null) {
                                // The row id returned by the insert is narrowed from long to int
                                // and becomes dbId.
                                conversation.dbId = (int) db.insertConversation(conversation);
                                listConversations.add(conversation);
                            } else {
                                conversation.dbId = storedConversation.dbId;
                                // Equal times count as current, so the server copy is written. For
                                // example, stored 300 against server 300 updates the row, while
                                // stored 300 against server 250 leaves the database as it is and
                                // returns the stored object.
                                if (storedConversation.getUpdateAt() <= conversation.getUpdateAt()) {
                                    db.updateConversation(conversation);
                                    listConversations.add(conversation);
                                } else {
                                    listConversations.add(storedConversation);
                                }
                                // This runs in both branches: a different localDbId from the
                                // server replaces the stored local id, and a null stored id skips
                                // the step.
                                String storedLocalId = storedConversation.getLocalId();
                                if (storedLocalId != null && !localId.equals(storedLocalId)) {
                                    db.replaceConversationId(storedLocalId, localId);
                                }
                            }
                        }
                        // Sorts newest first by update time, which for kept stored copies is the
                        // stored time. For example, times 100, 300 and 200 come out as 300, 200,
                        // 100.
                        Collections.sort(listConversations, new Comparator<Conversation>() {
                            @Override
                            public int compare(Conversation o1, Conversation o2) {
                                return Long.compare(o2.getUpdateAt(), o1.getUpdateAt());
                            }
                        });
                        if (listener != null) {
                            // The full list is delivered once, after every entry has been written
                            // to the database.
                            listener.onSuccess(listConversations);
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
                        // The server's own code is passed through as the error code.
                        listener.onError(new MilatroError(rc, "Failed to load conversations"));
                    }
                    break;
            }
        } catch (JSONException e) {
            // A malformed payload is only printed, and the listener is not called. Database writes
            // made before the failure remain.
            e.printStackTrace();
        }
    }
}
