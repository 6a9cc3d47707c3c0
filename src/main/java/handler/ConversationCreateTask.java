/*
 * Turns a server reply to a create-conversation request into a stored Conversation and tells the
 * app about it. The reply code r picks the path: 0 and 2 are the two success shapes, and any other
 * value is reported as an error. On success, fields are read from the reply and participants are
 * written to ConversationDatabase. The conversation row is then inserted or updated, and the
 * request's callback and the client's change listener are called in that order. The task runs on
 * client.scheduler and expects request to be unparsed until run() parses it.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;

import app.media.MediaUtils;
import app.order.ConversationDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import signaling.SignalingRequest;

/**
 * Owns one reply and runs once. The callback it reports to is looked up by the reply's requestId
 * in client.callbacksByRequestId.
 */
public final class ConversationCreateTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public ConversationCreateTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        // Parsing happens here, on the scheduler thread, so the handler that queued this task
        // reads nothing.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // May be null. Both paths below check it, so a reply with no matching pending request
            // is still saved but reported only through the change listener.
            CallbackListener<Conversation> callback =
                    client.callbacksByRequestId.get(requestId);
            if (r == 0 || r == 2) {
                ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                // The two success shapes name the conversation id differently: "convId" when r is
                // 0 and "group" when r is 2.
                String convId = r == 0
                        ? request.getString("convId")
                        : request.getString("group");
                String localDbId = request.getString("localDbId");
                // Reuses the in-memory Conversation keyed by the local id, so listeners holding
                // that object see the new fields. Otherwise a fresh one is created carrying the
                // local id.
                Conversation conversation = client.conversationsById.get(localDbId);
                if (conversation == null) {
                    conversation = new Conversation();
                    conversation.localId = localDbId;
                }

                // These defaults survive when "lastMsg" is absent. In that case the conversation
                // is saved with empty text, zero times, no participants, state LEFT and last
                // message SENT.
                long lastMsgSeq = 0L;
                Message.Type lastMsgType =
                        Message.Type.getType(request.getIntValue("lastMsgType"));
                String lastMsgId = null;
                String lastMsgSender = request.getString("lastMsgSender");
                String lastMsgSenderName = "";
                String lastMsgSenderAvatarUrl = "";
                String lastMsgJson = "";
                String lastMsgContent = "";
                long lastUpdate = 0L;
                String creator = "";
                long created = 0L;
                String name = "";
                ArrayList<User> participants = new ArrayList<>();
                Message.State lastMsgState = Message.State.SENT;
                Conversation.ChannelType channelType =
                        Conversation.ChannelType.getType(request.getIntValue("channelType"));
                // Starts as LEFT and becomes DEFAULT only if the current user appears in a
                // participant list below.
                Conversation.State state = Conversation.State.LEFT;
                String oaId = request.getString("oaId");
                String customData = request.getString("customData");
                boolean isGroup = request.getBoolean("isGroup");
                boolean distinct = request.getBoolean("distinct");
                JSONObject jsonLastMsg =
                        request.getJSONObject("lastMsg");
                if (jsonLastMsg != null) {
                    if (r == 0) {
                        // optString yields the text form of "content" whether it is a string or an
                        // object. lastMsgJson is filled only when it is an object.
                        lastMsgContent = jsonLastMsg.optString("content");
                        JSONObject jsonLastMsgContent =
                                jsonLastMsg.optJSONObject("content");
                        if (jsonLastMsgContent != null) {
                            lastMsgJson = jsonLastMsgContent.toString();
                        }
                        lastMsgSeq = jsonLastMsg.optLong("seq");
                        lastMsgId = jsonLastMsg.optString("id");
                        lastMsgType = Message.Type.getType(jsonLastMsg.optInt("type"));
                        // The top-level "lastMsgSender" wins. The sender inside "senderInfo" is
                        // used only when it is blank.
                        if (MediaUtils.isBlank(lastMsgSender)) {
                            JSONObject jsonSenderInfo =
                                    jsonLastMsg.optJSONObject("senderInfo");
                            if (jsonSenderInfo != null) {
                                lastMsgSender = jsonSenderInfo.optString("user");
                            }
                        }
                        JSONArray jsonParticipants = request.getJSONArray("participants");
                        // lastUpdate serves as both the creation and the update time
                        created = request.getLong("lastUpdate");
                        JSONObject jsonContent = jsonLastMsg.optJSONObject("content");
                        if (jsonContent != null) {
                            creator = jsonContent.optString("creator");
                            name = jsonContent.optString("groupName");
                        }
                        if (jsonParticipants != null && jsonParticipants.length() > 0) {
                            // Each participant is upserted into the user table by id. The entry
                            // whose id equals the last sender's supplies the sender's display name
                            // and avatar. If no entry matches, they stay empty.
                            for (int i = 0; i < jsonParticipants.length(); i++) {
                                JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);
                                String userId = jsonParticipant.optString("user");
                                if (userId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                }
                                String displayName = jsonParticipant.optString("displayName");
                                String avatarUrl = jsonParticipant.optString("avatarUrl");
                                String role = jsonParticipant.optString("role");
                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));
                                participants.add(user);

                                User userInDb =
                                        db.getUser(userId);
                                if (userInDb == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }
                                if (lastMsgSender.equals(user.getUserId())) {
                                    lastMsgSenderName = user.getName();
                                    lastMsgSenderAvatarUrl = user.getAvatarUrl();
                                }
                            }
                        }
                        // Runs even when the list is null or empty, with the array passed through
                        // as received.
                        db.saveParticipants(convId, jsonParticipants);
                        lastUpdate = created;
                    }
                    if (r == 2) {
                        // On this path the whole lastMsg object is stored as JSON, and the id, seq
                        // and sender details come from top-level reply fields rather than from
                        // lastMsg.
                        lastMsgJson = jsonLastMsg.toString();
                        lastMsgId = request.getString("lastMsgId", null);
                        lastMsgSeq = request.getLong("seq");
                        JSONObject jsonLastMsgSenderInfo =
                                request.getJSONObject("lastMsgSenderInfo");
                        if (jsonLastMsgSenderInfo != null) {
                            if (MediaUtils.isBlank(lastMsgSender)) {
                                lastMsgSender = jsonLastMsgSenderInfo.optString("user");
                            }
                            // The sender info uses snake_case keys ("display_name", "avatar_url"),
                            // unlike the camelCase participant keys.
                            lastMsgSenderName =
                                    jsonLastMsgSenderInfo.optString("display_name");
                            lastMsgSenderAvatarUrl =
                                    jsonLastMsgSenderInfo.optString("avatar_url");
                        }
                        // Without "info", times, creator, name and participants keep their
                        // defaults, and the last message stays SENT.
                        JSONObject jsonInfo = request.getJSONObject("info");
                        if (jsonInfo != null) {
                            lastUpdate = jsonInfo.optLong("lastUpdate");
                            creator = jsonInfo.optString("creator");
                            created = jsonInfo.optLong("created");
                            name = jsonInfo.optString("name");
                            JSONArray jsonParticipants = jsonInfo.optJSONArray("participants");
                            // Overrides the top-level "isGroup" read earlier.
                            isGroup = jsonInfo.optBoolean("isGroup");
                            // The highest receipt seqs among other participants, then the current
                            // user's. All start at 0, so a missing receipt counts as nothing
                            // received.
                            long othersReceivedMax = 0L;
                            long othersSeenMax = 0L;
                            long selfReceivedMax = 0L;
                            long selfSeenMax = 0L;
                            if (jsonParticipants != null && jsonParticipants.length() > 0) {
                                for (int i = 0; i < jsonParticipants.length(); i++) {
                                    JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);
                                    String userId = jsonParticipant.optString("user");
                                    if (userId.equals(client.getUserId())) {
                                        state = Conversation.State.DEFAULT;
                                    }
                                    String displayName = jsonParticipant.optString("displayName");
                                    String avatarUrl = jsonParticipant.optString("avatarUrl");
                                    String role = jsonParticipant.optString("role");
                                    long lastMsgSeqReceived = jsonParticipant.optLong("lastMsgSeqReceived");
                                    long lastMsgSeqSeen = jsonParticipant.optLong("lastMsgSeqSeen");
                                    // Participant receipt rows are upserted by conversation and
                                    // user before the user table is touched. This keeps the stored
                                    // receipt sequences in step with the reply.
                                    if (db.hasParticipant(convId, userId)) {
                                        db.updateParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen);
                                    } else {
                                        db.addParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
                                    }
                                    User user = new User(userId);
                                    user.setName(displayName);
                                    user.setAvatarUrl(avatarUrl);
                                    user.setRole(User.Role.getRole(role));
                                    participants.add(user);

                                    User userInDb =
                                            db.getUser(userId);
                                    if (userInDb == null) {
                                        db.insertUser(user);
                                    } else {
                                        db.updateUser(user);
                                    }

                                    if (!userId.equals(client.getUserId())) {
                                        // Keeps the running maximum across entries. For example,
                                        // others reporting received seqs 4, 9 and 6 leave
                                        // othersReceivedMax at 9.
                                        if (lastMsgSeqReceived > othersReceivedMax) {
                                            othersReceivedMax = lastMsgSeqReceived;
                                        }

                                        if (lastMsgSeqSeen > othersSeenMax) {
                                            othersSeenMax = lastMsgSeqSeen;
                                        }
                                    } else {
                                        if (lastMsgSeqReceived > selfReceivedMax) {
                                            selfReceivedMax = lastMsgSeqReceived;
                                        }

                                        if (lastMsgSeqSeen > selfSeenMax) {
                                            selfSeenMax = lastMsgSeqSeen;
                                        }
                                    }
                                }
                            }
                            // A message from someone else is at least DELIVERED here. It becomes
                            // READ once the current user has seen up to its seq. For example, seq
                            // 7 with selfSeenMax 7 gives READ, and with 5 gives DELIVERED.
                            boolean isMyMessage = lastMsgSender.equals(client.getUserId());
                            if (!isMyMessage) {
                                lastMsgState = Message.State.DELIVERED;
                                if (lastMsgSeq <= selfSeenMax) {
                                    lastMsgState = Message.State.READ;
                                }
                            } else {
                                // For the current user's own message, the seen check runs after
                                // the received check, so READ wins. For example, seq 10 with
                                // othersReceivedMax 12 and othersSeenMax 9 gives DELIVERED. If no
                                // receipts were sent at all, it stays SENT, unless seq itself is
                                // 0, since 0 <= 0.
                                if (lastMsgSeq <= othersReceivedMax) {
                                    lastMsgState = Message.State.DELIVERED;
                                }
                                if (lastMsgSeq <= othersSeenMax) {
                                    lastMsgState = Message.State.READ;
                                }
                            }
                        }
                    }
                }
                conversation.id = convId;
                conversation.userId = client.getUserId();
                conversation.lastMessageType = lastMsgType;
                conversation.creatorId = creator;
                conversation.createdAt = created;
                conversation.lastMessageText = lastMsgContent;
                conversation.updatedAt = lastUpdate;
                conversation.lastSenderId = lastMsgSender;
                conversation.lastSenderName = lastMsgSenderName;
                conversation.lastSenderAvatarUrl = lastMsgSenderAvatarUrl;
                conversation.setName(name);
                conversation.group = isGroup;
                conversation.distinct = distinct;
                conversation.participants = participants;
                conversation.lastSeq = lastMsgSeq;
                conversation.lastMessageId = lastMsgId;
                conversation.lastMessageJson = lastMsgJson;
                // lastSeq and lastMsgSeqReceived both get lastMsgSeq.
                conversation.lastMsgSeqReceived = lastMsgSeq;
                conversation.lastMessageState = lastMsgState;
                conversation.channelType = channelType;
                // Only the NORMAL channel type maps to DEFAULT. Every other channel type,
                // including any value getType returns for an unknown code, maps to SUPPORT.
                conversation.type = channelType == Conversation.ChannelType.NORMAL
                        ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
                conversation.state = state;
                conversation.oaId = oaId;
                conversation.customData = customData;

                // The row is keyed by the server id and the current user. An existing row keeps
                // its dbId and is updated in place; otherwise the new row id is narrowed from long
                // to int.
                Conversation convInDb =
                        db.getConversation(convId, client.getUserId());
                if (convInDb == null) {
                    conversation.dbId = (int) db.insertConversation(conversation);
                } else {
                    conversation.dbId = convInDb.dbId;
                    db.updateConversation(conversation);
                }

                if (callback != null) {
                    callback.onSuccess(conversation);
                }

                ChangeEventListener changeEventListener =
                        client.changeEventListener;
                if (changeEventListener != null) {
                    // Sent as INSERT even when the row already existed and was only updated.
                    changeEventListener.onChangeEvent(
                            new MilatroChange(MilatroChange.Type.INSERT, conversation));
                }
            } else {
                if (callback != null) {
                    // Carries r as the error code with a fixed message.
                    callback.onError(new MilatroError(r, "Failed to create a conversation"));
                }
            }
        } catch (JSONException e) {
            // A malformed reply is only logged. Neither the callback nor the change listener hears
            // about it.
            e.printStackTrace();
        }
    }
}
