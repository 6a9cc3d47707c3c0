/*
 * Models one stored chat conversation and sends that conversation's requests to the server. Each
 * request registers an id with CallState: status-only calls pass their listener there, while calls
 * that return data register null and keep the CallbackListener in client.callbacksByRequestId
 * under the same id. Renames and role changes also put this object in CallState.objects, so the
 * reply handler can rewrite the stored row. sendMessage writes the message locally and raises an
 * INSERT change before anything is uploaded or sent.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import app.media.CallState;
import app.media.FileUploadTask;
import app.media.MediaUtils;
import app.media.MilatroRequests;
import app.order.ConversationDatabase;
import org.json.JSONArray;
import signaling.RequestType;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat conversation as stored in the conversations table: one field per column, in column
 * order (MilatroClient reads the row by index), then the participants from the join.
 */
public class Conversation extends MilatroObject {
   /**
    * Same codes as ChatRequest.ChannelType; getValue gives the int kept in column 23.
    */
   public enum ChannelType {
      NORMAL(0),
      LIVE_CHAT(1),
      FACEBOOK(2),
      ZALO(3);

      private final int value;

      ChannelType(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }

      /** Unknown values give NORMAL. */
      public static ChannelType getType(int value) {
         for (ChannelType type : values()) {
            if (type.value == value) {
               return type;
            }
         }
         return NORMAL;
      }
   }

   public enum Type {
      DEFAULT(0),
      SUPPORT(1);

      private final int value;

      Type(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }

      /**
       * Any value other than 1, negatives included, reads as DEFAULT.
       */
      public static Type getType(int value) {
         return value == 1 ? SUPPORT : DEFAULT;
      }
   }

   public enum State {
      DEFAULT(0),
      LEFT(1);

      private final int value;

      State(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }

      /**
       * Same rule as Type.getType: only 1 gives LEFT.
       */
      public static State getState(int value) {
         return value == 1 ? LEFT : DEFAULT;
      }
   }

   /**
    * The fields keep the table's column order, as the trailing indexes show; the row is read by
    * index, so adding or moving a field means keeping that reading in step.
    */
   public int dbId;                          // 0 _id
   public String localId;                    // 1 local_id
   public String id;                         // 2 conversation_id
   public String name;                       // 3 name
   public boolean group;                     // 4 is_group
   public boolean distinct;                  // 5 is_distinct
   public String userId;                     // 6 user_id: the user this row belongs to
   public long createdAt;                    // 7 created
   public String lastMessageId;              // 8 last_msg_id
   public String lastMessageText;            // 9 last_msg
   public Message.Type lastMessageType;      // 10 last_msg_type
   public int unreadCount;                   // 11 unread
   public String creatorId;                  // 12 creator
   public long lastMessageTime;              // 13 last_time_new_msg
   public Message.State lastMessageState;    // 14 last_msg_state
   public Type type;                         // 15 conv_type
   public State state;                       // 16 state
   public long lastSeq;                      // 17 last_seq
   public String lastMessageJson;            // 18 last_msg_json
   public long updatedAt;                    // 19 last_update
   public String lastSenderId;               // 20 last_msg_sender
   public long lastMsgSeqReceived;           // 21 last_msg_seq_received
   public String pinnedMsgId;                // 22 pinned_msg_id
   public ChannelType channelType;           // 23 type
   public boolean ended;                     // 24 ended
   public String oaId;                       // 25 oa_id
   public String customData;                 // 26 custom_data
   public String lastSenderAvatarUrl;        // 27 last_msg_sender_avatar
   public String lastSenderName;             // 28 last_msg_sender_name
   /**
    * Not a column: filled from the participants join, and empty until then.
    */
   public List<User> participants = new ArrayList<>();

   public String getLocalId() {
      return this.localId;
   }

   public String getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isGroup() {
      return this.group;
   }

   public boolean isDistinct() {
      return this.distinct;
   }

   /** The id of the user this copy belongs to. */
   public String getClientId() {
      return this.userId;
   }

   public String getLastMsgId() {
      return this.lastMessageId;
   }

   public Message.Type getLastMsgType() {
      return this.lastMessageType;
   }

   public String getCreator() {
      return this.creatorId;
   }

   public long getLastTimeNewMsg() {
      return this.lastMessageTime;
   }

   public Type getType() {
      return this.type;
   }

   public State getState() {
      return this.state;
   }

   public long getUpdateAt() {
      return this.updatedAt;
   }

   public boolean isEnded() {
      return this.ended;
   }

   public String getOaId() {
      return this.oaId;
   }

   public String getCustomData() {
      return this.customData;
   }

   public List<User> getParticipants() {
      return this.participants;
   }

   /**
    * Appends without checking for duplicates, so a user added twice appears twice.
    */
   public void addParticipant(User user) {
      this.participants.add(user);
   }

   // ---- conversation requests: the replies go to the handlers registered in MessageHandler ----

   /** Deletes this conversation on the server, then locally (ConversationDeleteHandler). */
   public void delete(MilatroClient client, StatusListener listener) {
      // Only the conversation id is sent; the two trailing nulls mean no extra key and value.
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_DELETE_CONVERSATION, CallState.register(listener), this.id, null, null);
   }

   /** The listener gets the users the server added (GetConversationHandler). */
   public void addParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> listener) {
      changeParticipants(client, RequestType.ADD_PARTICIPANTS, users, listener);
   }

   /** The listener gets the users the server removed (ParticipantsRemovedResponse). */
   public void removeParticipants(MilatroClient client, List<User> users, CallbackListener<List<User>> listener) {
      changeParticipants(client, RequestType.REMOVE_PARTICIPANTS, users, listener);
   }

   /**
    * Shared by add and remove: the request type decides which, and only the user ids travel,
    * collected into a JSON array under the participants key.
    */
   private void changeParticipants(MilatroClient client, RequestType type, List<User> users, CallbackListener<List<User>> listener) {
      // CallState gets no listener; the result list reaches the caller through
      // callbacksByRequestId, and a null listener leaves that map untouched.
      int requestId = CallState.register(null);
      if (listener != null) {
         client.callbacksByRequestId.put(requestId, listener);
      }
      JSONArray userIds = new JSONArray();
      // A null users list throws here; an empty one sends an empty array.
      for (User user : users) {
         userIds.put(user.getUserId());
      }
      MilatroRequests.sendConversationRequest(client, type, requestId, this.id, "participants", userIds);
   }

   /** Renames the conversation; the row is rewritten once the server accepts (UpdateConversationTask). */
   public void updateConversation(MilatroClient client, String name, StatusListener listener) {
      // The name changes in memory before the request is sent, so this object shows the new name
      // while the server has not yet answered.
      this.name = name;
      int requestId = CallState.register(listener);
      // Keeping this object under the request id lets the reply handler find which conversation
      // row to rewrite.
      CallState.objects.put(requestId, this);
      MilatroRequests.sendConversationRequest(client, RequestType.UPDATE_CONVERSATION, requestId, this.id, "name", name);
   }

   /** Gives a member a role; the row and its participants are rewritten once the server accepts. */
   public void setRole(MilatroClient client, String userId, User.Role role, StatusListener listener) {
      // Updates every participant with that id, in memory only; a userId not among the
      // participants changes nothing locally but is still sent. userId must not be null, since
      // equals is called on it.
      for (User user : this.participants) {
         if (userId.equals(user.getUserId())) {
            user.setRole(role);
         }
      }
      int requestId = CallState.register(listener);
      CallState.objects.put(requestId, this);
      MilatroRequests.setChatRole(client, requestId, this.id, userId, role);
   }

   /** Tells the other participants that the current user began typing. */
   public void beginTyping(MilatroClient client, StatusListener listener) {
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_USER_BEGIN_TYPING, CallState.register(listener), this.id, null, null);
   }

   public void endTyping(MilatroClient client, StatusListener listener) {
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_USER_END_TYPING, CallState.register(listener), this.id, null, null);
   }

   // ---- messages (messages area) ----

   /**
    * Stores the message as the current user's and sends it. A message with a local file is
    * uploaded first (FileUploadTask), then sent.
    */
   public void sendMessage(MilatroClient client, Message message, StatusListener listener) {
      // Registered first because the same id goes into localDbId and into the upload or the send,
      // tying all three together.
      int requestId = CallState.register(listener);
      message.conversationId = this.id;
      // Example: device d1, time 1000 and request 5 give d1-message-1000-5; the request id keeps
      // two messages made in the same millisecond apart.
      message.localDbId = client.deviceId + "-message-" + System.currentTimeMillis() + "-" + requestId;
      message.ownerId = client.getUserId();
      message.senderId = client.getUserId();
      // Owner, sender and SEND mark the message as this user's outgoing copy, whatever the caller
      // had set.
      message.msgType = Message.MsgType.SEND;
      // Keeps a time set by the constructor or the caller; only a zero time is replaced.
      if (message.localCreatedAt == 0) {
         message.localCreatedAt = System.currentTimeMillis();
      }
      // Only photos and videos without a thumbnail get one made from filePath, before the row is
      // stored, so the stored row already has it.
      if ((message.type == Message.Type.PHOTO || message.type == Message.Type.VIDEO) && message.thumbnail == null) {
         message.thumbnail = MediaUtils.createThumbnail(message.filePath, message.type);
      }
      // Stored before sending, so the message shows locally even before the send happens; the
      // change listener hears INSERT only after this write.
      ConversationDatabase.getInstance(client.context).insertMessage(message);
      if (client.changeEventListener != null) {
         client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
      }
      // A non-blank filePath means a local file: the upload task takes over and nothing is sent
      // directly here; otherwise the message goes out at once.
      if (!MediaUtils.isBlank(message.filePath)) {
         new FileUploadTask(client, requestId, message).execute();
      } else {
         MilatroRequests.sendChatMessage(client, requestId, message);
      }
   }

   /** Up to count messages with seqGreater < seq < seqSmaller, newest first on the server. */
   public void getMessagesFromServer(MilatroClient client, long seqGreater, long seqSmaller, int count, CallbackListener<List<Message>> listener) {
      // Data-request pattern: no listener in CallState, and the CallbackListener is kept under the
      // id.
      int requestId = CallState.register(null);
      client.callbacksByRequestId.put(requestId, listener);
      // The sort order is always DESC; the trailing 0, 0 and false are the same on every call.
      MilatroRequests.loadChatMessages(requestId, client, this.id, seqGreater, seqSmaller, count, "DESC", 0, 0, false);
   }

   /** The photo, video, audio and file messages of this conversation. */
   public void getAttachments(MilatroClient client, CallbackListener<List<Message>> listener) {
      int requestId = CallState.register(null);
      client.callbacksByRequestId.put(requestId, listener);
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_CONVERSATION_ATTACHMENT, requestId, this.id, null, null);
   }

   public void getMessagesByIds(MilatroClient client, List<String> msgIds, CallbackListener<List<Message>> listener) {
      int requestId = CallState.register(null);
      client.callbacksByRequestId.put(requestId, listener);
      // The ids are wrapped in a JSON array; an empty list sends an empty array.
      MilatroRequests.sendConversationRequest(client, RequestType.GET_MESSAGES_INFO, requestId, this.id, "msgIds", new JSONArray(msgIds));
   }

   public void pinMessage(MilatroClient client, String msgId, boolean isPin, StatusListener listener) {
      // One call both pins and unpins, chosen by isPin.
      MilatroRequests.pinChatMessage(client, CallState.register(listener), this.id, msgId, isPin);
   }

   public void endChat(MilatroClient client, StatusListener listener) {
      MilatroRequests.sendConversationRequest(client, RequestType.END_CHAT, CallState.register(listener), this.id, null, null);
   }

   /** Hands this live chat to another agent. */
   public void transferChat(MilatroClient client, String toUserId, StatusListener listener) {
      // The target agent goes under toUserId; the reply reaches only the StatusListener.
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_TRANSFER, CallState.register(listener), this.id, "toUserId", toUserId);
   }

   public void continueChatting(MilatroClient client, StatusListener listener) {
      MilatroRequests.sendConversationRequest(client, RequestType.AGENT_CONTINUE_CHATTING, CallState.register(listener), this.id, null, null);
   }

   public void sendChatTranscript(MilatroClient client, String email, StatusListener listener) {
      // The address is sent as given; no format check happens here.
      MilatroRequests.sendConversationRequest(client, RequestType.CHAT_SEND_TRANSCRIPT, CallState.register(listener), this.id, "email", email);
   }
}
