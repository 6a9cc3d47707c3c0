/*
 * Stores chat data in SQLite through SQLiteOpenHelper. getInstance caches one helper per database
 * path, and its constructor opens a writable handle at once, which creates all four tables through
 * onCreate on the first open of a new file. Conversation and message rows are always selected by
 * conversation id and owning user id together. Participant rows are keyed by conversation and
 * member only, so every owner of the same conversation sees the same participant rows.
 * Conversations are read back by column position and messages by column name, so only the
 * conversations table's column order has to be kept.
 */
package app.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local chat store: conversations (one row per conversation and owning user), participants
 * with their receipt positions, users, and messages. One instance per database file, so clients
 * whose contexts open different files never share rows.
 */
public class ConversationDatabase extends SQLiteOpenHelper {
   /**
    * Every context's file has this name; getInstance tells instances apart only by the full path
    * the context resolves it to.
    */
   public static final String DATABASE_NAME = "milatro_chat.db";
   /**
    * onUpgrade is empty, so raising this number changes no existing table.
    */
   public static final int DATABASE_VERSION = 1;

   /**
    * Keyed by absolute database path. This class never removes an entry, so each helper and its
    * open handle last for the life of the process.
    */
   private static final HashMap<String, ConversationDatabase> instances = new HashMap<>();

   /**
    * Column order matters: MilatroClient reads rows of this table by index (0-28), and the joined
    * participant columns follow at 29.
    */
   private static final String CREATE_CONVERSATIONS = "CREATE TABLE conversations ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, local_id TEXT, conversation_id TEXT, name TEXT, "
         + "is_group INTEGER, is_distinct INTEGER, user_id TEXT, created INTEGER, last_msg_id TEXT, "
         + "last_msg TEXT, last_msg_type INTEGER, unread INTEGER, creator TEXT, last_time_new_msg INTEGER, "
         + "last_msg_state INTEGER, conv_type INTEGER, state INTEGER, last_seq INTEGER, last_msg_json TEXT, "
         + "last_update INTEGER, last_msg_sender TEXT, last_msg_seq_received INTEGER, pinned_msg_id TEXT, "
         + "type INTEGER, ended INTEGER, oa_id TEXT, custom_data TEXT, last_msg_sender_avatar TEXT, "
         + "last_msg_sender_name TEXT)";
   /**
    * UNIQUE(conversation_id, user_id) makes a second insert for the same member return -1 instead
    * of adding a duplicate; saveParticipants checks membership first.
    */
   private static final String CREATE_PARTICIPANTS = "CREATE TABLE participants ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT, user_id TEXT, role TEXT, "
         + "last_msg_received_seq INTEGER, last_msg_seen_seq INTEGER, UNIQUE(conversation_id, user_id))";
   /** MilatroClient reads name and avatar_url at join indices 34 and 35: keep them 3rd and 4th. */
   private static final String CREATE_USERS = "CREATE TABLE users ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE, name TEXT, avatar_url TEXT)";

   /** The one handle every reader and writer uses. */
   public final SQLiteDatabase database;

   private ConversationDatabase(Context context) {
      // A null factory gives default cursors. getWritableDatabase runs onCreate on the first open
      // of a new file, so the tables exist before getInstance returns.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      this.database = getWritableDatabase();
   }

   /** One instance per database file of the context. */
   public static synchronized ConversationDatabase getInstance(Context context) {
      // The resolved path is the key, not the Context, so different Context objects that resolve
      // to the same file share one helper.
      String path = context.getDatabasePath(DATABASE_NAME).getPath();
      ConversationDatabase instance = instances.get(path);
      if (instance == null) {
         // The method is synchronized, so two threads asking for the same new path cannot create
         // two helpers.
         instance = new ConversationDatabase(context);
         instances.put(path, instance);
      }
      return instance;
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // There are no foreign keys, so a participant may name a user with no users row; the LEFT
      // JOINs below then read a null name and avatar for that user.
      db.execSQL(CREATE_CONVERSATIONS);
      db.execSQL(CREATE_PARTICIPANTS);
      db.execSQL(CREATE_USERS);
      // messages table (messages area):
      db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, local_id TEXT, "
            + "conversation_id TEXT, user_id TEXT, sender_id TEXT, sender_name TEXT, sender_avatar TEXT, created_at INTEGER, "
            + "server_created_at INTEGER, updated_at INTEGER, seq INTEGER, state INTEGER, msg_type INTEGER, type INTEGER, "
            + "content TEXT, file_path TEXT, thumbnail TEXT, file_url TEXT, thumbnail_url TEXT, image_ratio REAL, duration INTEGER, "
            + "latitude REAL, longitude REAL, file_name TEXT, file_length INTEGER, contact TEXT, sticker_category TEXT, "
            + "sticker_name TEXT, custom_data TEXT, deleted INTEGER)");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   // ---- conversations ----

   private static ContentValues toValues(Conversation c) {
      // A null enum field is stored as 0, so reading it back gives whatever getType(0) or
      // getState(0) returns rather than null. _id is left out, so insert assigns it and update
      // keeps it.
      ContentValues values = new ContentValues();
      values.put("local_id", c.localId);
      values.put("conversation_id", c.id);
      values.put("name", c.name);
      values.put("is_group", c.group ? 1 : 0);
      values.put("is_distinct", c.distinct ? 1 : 0);
      values.put("user_id", c.userId);
      values.put("created", c.createdAt);
      values.put("last_msg_id", c.lastMessageId);
      values.put("last_msg", c.lastMessageText);
      values.put("last_msg_type", c.lastMessageType == null ? 0 : c.lastMessageType.getValue());
      values.put("unread", c.unreadCount);
      values.put("creator", c.creatorId);
      values.put("last_time_new_msg", c.lastMessageTime);
      values.put("last_msg_state", c.lastMessageState == null ? 0 : c.lastMessageState.getValue());
      values.put("conv_type", c.type == null ? 0 : c.type.getValue());
      values.put("state", c.state == null ? 0 : c.state.getValue());
      values.put("last_seq", c.lastSeq);
      values.put("last_msg_json", c.lastMessageJson);
      values.put("last_update", c.updatedAt);
      values.put("last_msg_sender", c.lastSenderId);
      values.put("last_msg_seq_received", c.lastMsgSeqReceived);
      values.put("pinned_msg_id", c.pinnedMsgId);
      values.put("type", c.channelType == null ? 0 : c.channelType.getValue());
      values.put("ended", c.ended ? 1 : 0);
      values.put("oa_id", c.oaId);
      values.put("custom_data", c.customData);
      values.put("last_msg_sender_avatar", c.lastSenderAvatarUrl);
      values.put("last_msg_sender_name", c.lastSenderName);
      return values;
   }

   /** The stored conversation with its participants, or null. */
   public Conversation getConversation(String convId, String userId) {
      // Columns are read by position, which is why CREATE_CONVERSATIONS must keep its order. When
      // several rows match, only the first one found is used.
      Cursor cursor = this.database.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
      Conversation c = null;
      if (cursor.moveToFirst()) {
         c = new Conversation();
         c.dbId = cursor.getInt(0);
         c.localId = cursor.getString(1);
         c.id = cursor.getString(2);
         c.name = cursor.getString(3);
         c.group = cursor.getInt(4) == 1;
         c.distinct = cursor.getInt(5) == 1;
         c.userId = cursor.getString(6);
         c.createdAt = cursor.getLong(7);
         c.lastMessageId = cursor.getString(8);
         c.lastMessageText = cursor.getString(9);
         c.lastMessageType = Message.Type.getType(cursor.getInt(10));
         c.unreadCount = cursor.getInt(11);
         c.creatorId = cursor.getString(12);
         c.lastMessageTime = cursor.getLong(13);
         c.lastMessageState = Message.State.getState(cursor.getInt(14));
         c.type = Conversation.Type.getType(cursor.getInt(15));
         c.state = Conversation.State.getState(cursor.getInt(16));
         c.lastSeq = cursor.getLong(17);
         c.lastMessageJson = cursor.getString(18);
         c.updatedAt = cursor.getLong(19);
         c.lastSenderId = cursor.getString(20);
         c.lastMsgSeqReceived = cursor.getLong(21);
         c.pinnedMsgId = cursor.getString(22);
         c.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
         c.ended = cursor.getInt(24) == 1;
         c.oaId = cursor.getString(25);
         c.customData = cursor.getString(26);
         c.lastSenderAvatarUrl = cursor.getString(27);
         c.lastSenderName = cursor.getString(28);
      }
      cursor.close();
      if (c != null) {
         // Participants are selected by conversation id only, not by owner, and sorted by user id.
         // A member without a users row still becomes a User, with a null name and avatar.
         cursor = this.database.rawQuery("SELECT participants.user_id, participants.role, users.name, users.avatar_url FROM participants LEFT JOIN users ON participants.user_id = users.user_id WHERE participants.conversation_id = ? ORDER BY participants.user_id", new String[]{convId});
         while (cursor.moveToNext()) {
            User user = new User(cursor.getString(0));
            user.setRole(User.Role.getRole(cursor.getString(1)));
            user.setName(cursor.getString(2));
            user.setAvatarUrl(cursor.getString(3));
            c.addParticipant(user);
         }
         cursor.close();
      }
      return c;
   }

   /** Returns the new row id. The participants are not written. */
   public long insertConversation(Conversation conversation) {
      // Nothing unique covers conversation and owner, so calling this twice stores two rows;
      // updateConversation and deleteConversation then hit both, while getConversation reads the
      // first.
      return this.database.insert("conversations", null, toValues(conversation));
   }

   /** Rewrites every column of the row of this conversation and owner, and its participants' roles. */
   public void updateConversation(Conversation conversation) {
      // Only stored participants change, because an update that matches no row does nothing, so
      // new members in conversation.participants are not added here. Each participant needs a
      // non-null role, since updateParticipantRole reads its value.
      this.database.update("conversations", toValues(conversation), "conversation_id = ? AND user_id = ?", new String[]{conversation.id, conversation.userId});
      for (User user : conversation.participants) {
         updateParticipantRole(conversation.id, user.getUserId(), user.getRole());
      }
   }

   public void deleteConversation(String convId, String userId) {
      // The conversation's participant and message rows are left in place.
      this.database.delete("conversations", "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
   }

   /** Gives the row known by oldLocalId the local id newLocalId. */
   public void replaceConversationId(String oldLocalId, String newLocalId) {
      ContentValues values = new ContentValues();
      values.put("local_id", newLocalId);
      // The match is on local_id alone, so every owner's row with that local id is changed.
      this.database.update("conversations", values, "local_id = ?", new String[]{oldLocalId});
   }

   // ---- users ----

   public User getUser(String userId) {
      Cursor cursor = this.database.rawQuery("SELECT user_id, name, avatar_url FROM users WHERE user_id = ?", new String[]{userId});
      User user = null;
      if (cursor.moveToFirst()) {
         user = new User(cursor.getString(0));
         user.setName(cursor.getString(1));
         user.setAvatarUrl(cursor.getString(2));
      }
      cursor.close();
      return user;
   }

   /**
    * user_id is UNIQUE, so inserting a user who is already stored returns -1 and changes nothing;
    * updateUser is the path for those users.
    */
   public long insertUser(User user) {
      ContentValues values = new ContentValues();
      values.put("user_id", user.getUserId());
      values.put("name", user.getName());
      values.put("avatar_url", user.getAvatarUrl());
      return this.database.insert("users", null, values);
   }

   public void updateUser(User user) {
      ContentValues values = new ContentValues();
      values.put("name", user.getName());
      values.put("avatar_url", user.getAvatarUrl());
      // A user not yet stored is not created here.
      this.database.update("users", values, "user_id = ?", new String[]{user.getUserId()});
   }

   // ---- participants ----

   /** The participant with its role and stored name, or null when userId is not a member. */
   public User getParticipant(String convId, String userId) {
      // The LEFT JOIN keeps the member even without a users row, so null comes back only when the
      // participant row itself is missing.
      Cursor cursor = this.database.rawQuery("SELECT participants.role, users.name, users.avatar_url FROM participants LEFT JOIN users ON participants.user_id = users.user_id WHERE participants.conversation_id = ? AND participants.user_id = ?", new String[]{convId, userId});
      User user = null;
      if (cursor.moveToFirst()) {
         user = new User(userId);
         user.setRole(User.Role.getRole(cursor.getString(0)));
         user.setName(cursor.getString(1));
         user.setAvatarUrl(cursor.getString(2));
      }
      cursor.close();
      return user;
   }

   public boolean hasParticipant(String convId, String userId) {
      return getParticipant(convId, userId) != null;
   }

   public long addParticipant(String convId, String userId, long receivedSeq, long seenSeq, User.Role role) {
      ContentValues values = new ContentValues();
      values.put("conversation_id", convId);
      values.put("user_id", userId);
      // A null role is stored as MEMBER's value.
      values.put("role", role == null ? User.Role.MEMBER.getValue() : role.getValue());
      values.put("last_msg_received_seq", receivedSeq);
      values.put("last_msg_seen_seq", seenSeq);
      // Returns -1 when the pair is already stored, because of the UNIQUE constraint.
      return this.database.insert("participants", null, values);
   }

   /** Sets both receipt positions of a participant. */
   public void updateParticipant(String convId, String userId, long receivedSeq, long seenSeq) {
      // Both positions are written as given, even when they are lower than the stored values.
      // Unlike saveMessageStatus, this can move a position back.
      ContentValues values = new ContentValues();
      values.put("last_msg_received_seq", receivedSeq);
      values.put("last_msg_seen_seq", seenSeq);
      this.database.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
   }

   /** Sets the received position of a participant. */
   public void updateParticipantSeq(String convId, String userId, long receivedSeq) {
      ContentValues values = new ContentValues();
      values.put("last_msg_received_seq", receivedSeq);
      this.database.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
   }

   private void updateParticipantRole(String convId, String userId, User.Role role) {
      ContentValues values = new ContentValues();
      values.put("role", role.getValue());
      this.database.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
   }

   public void removeParticipants(String convId, String[] userIds) {
      for (String userId : userIds) {
         // One delete runs per id, and an empty array deletes nothing.
         this.database.delete("participants", "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
      }
   }

   /** Adds the listed participants ({user, role, lastMsgSeqReceived, lastMsgSeqSeen}) not yet stored; a null array adds none. */
   public void saveParticipants(String convId, JSONArray participants) {
      if (participants == null) {
         return;
      }
      for (int i = 0; i < participants.length(); i++) {
         // Each entry must be a JSON object. Missing fields fall back to optString and optLong
         // defaults: {"user":"bob"} stores bob with both positions at 0 and a role taken from
         // getRole of the empty string.
         JSONObject participant = participants.optJSONObject(i);
         String userId = participant.optString("user");
         // Members already stored are skipped entirely, so their positions and roles are never
         // refreshed from this array.
         if (!hasParticipant(convId, userId)) {
            addParticipant(convId, userId, participant.optLong("lastMsgSeqReceived"), participant.optLong("lastMsgSeqSeen"), User.Role.getRole(participant.optString("role")));
         }
      }
   }

   // ---- messages (messages area) ----

   private static ContentValues toValues(Message m) {
      // state, msgType and type must be non-null here, unlike the Conversation mapper, which
      // stores 0 for a null enum. customData is stored as its JSON text.
      ContentValues values = new ContentValues();
      values.put("message_id", m.id);
      values.put("local_id", m.localDbId);
      values.put("conversation_id", m.conversationId);
      values.put("user_id", m.ownerId);
      values.put("sender_id", m.senderId);
      values.put("sender_name", m.senderName);
      values.put("sender_avatar", m.senderAvatarUrl);
      values.put("created_at", m.localCreatedAt);
      values.put("server_created_at", m.createdAt);
      values.put("updated_at", m.updatedAt);
      values.put("seq", m.sequence);
      values.put("state", m.state.getValue());
      values.put("msg_type", m.msgType.getValue());
      values.put("type", m.type.getValue());
      values.put("content", m.content);
      values.put("file_path", m.filePath);
      values.put("thumbnail", m.thumbnail);
      values.put("file_url", m.fileUrl);
      values.put("thumbnail_url", m.thumbnailUrl);
      values.put("image_ratio", m.imageRatio);
      values.put("duration", m.duration);
      values.put("latitude", m.latitude);
      values.put("longitude", m.longitude);
      values.put("file_name", m.fileName);
      values.put("file_length", m.fileLength);
      values.put("contact", m.contact);
      values.put("sticker_category", m.stickerCategory);
      values.put("sticker_name", m.stickerName);
      values.put("custom_data", m.customData == null ? null : m.customData.toString());
      values.put("deleted", m.deleted ? 1 : 0);
      return values;
   }

   /**
    * Columns are read by name, so the messages table can be reordered without touching this.
    * Stored custom data that no longer parses becomes null instead of failing the read.
    */
   private static Message toMessage(Cursor c) {
      Message m = new Message();
      m.id = c.getString(c.getColumnIndexOrThrow("message_id"));
      m.localDbId = c.getString(c.getColumnIndexOrThrow("local_id"));
      m.conversationId = c.getString(c.getColumnIndexOrThrow("conversation_id"));
      m.ownerId = c.getString(c.getColumnIndexOrThrow("user_id"));
      m.senderId = c.getString(c.getColumnIndexOrThrow("sender_id"));
      m.senderName = c.getString(c.getColumnIndexOrThrow("sender_name"));
      m.senderAvatarUrl = c.getString(c.getColumnIndexOrThrow("sender_avatar"));
      m.localCreatedAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
      m.createdAt = c.getLong(c.getColumnIndexOrThrow("server_created_at"));
      m.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
      m.sequence = c.getLong(c.getColumnIndexOrThrow("seq"));
      m.state = Message.State.getState(c.getInt(c.getColumnIndexOrThrow("state")));
      m.msgType = Message.MsgType.getMsgType(c.getInt(c.getColumnIndexOrThrow("msg_type")));
      m.type = Message.Type.getType(c.getInt(c.getColumnIndexOrThrow("type")));
      m.content = c.getString(c.getColumnIndexOrThrow("content"));
      m.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
      m.thumbnail = c.getString(c.getColumnIndexOrThrow("thumbnail"));
      m.fileUrl = c.getString(c.getColumnIndexOrThrow("file_url"));
      m.thumbnailUrl = c.getString(c.getColumnIndexOrThrow("thumbnail_url"));
      m.imageRatio = c.getFloat(c.getColumnIndexOrThrow("image_ratio"));
      m.duration = c.getInt(c.getColumnIndexOrThrow("duration"));
      m.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
      m.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
      m.fileName = c.getString(c.getColumnIndexOrThrow("file_name"));
      m.fileLength = c.getLong(c.getColumnIndexOrThrow("file_length"));
      m.contact = c.getString(c.getColumnIndexOrThrow("contact"));
      m.stickerCategory = c.getString(c.getColumnIndexOrThrow("sticker_category"));
      m.stickerName = c.getString(c.getColumnIndexOrThrow("sticker_name"));
      String customData = c.getString(c.getColumnIndexOrThrow("custom_data"));
      try {
         m.customData = customData == null ? null : new JSONObject(customData);
      } catch (JSONException e) {
         m.customData = null;
      }
      m.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1;
      return m;
   }

   private Message queryMessage(String selection, String[] args) {
      // selection is concatenated into the SQL. Every caller in this class passes fixed fragments
      // and sends the values through args.
      Cursor cursor = this.database.rawQuery("SELECT * FROM messages WHERE " + selection, args);
      Message m = cursor.moveToFirst() ? toMessage(cursor) : null;
      cursor.close();
      return m;
   }

   /** The user's stored message of a conversation by server id, or by local id when byLocalId. */
   public Message getMessage(String convId, String id, String userId, boolean byLocalId) {
      // The column name is picked from two fixed strings, so id is bound as a parameter.
      return queryMessage("conversation_id = ? AND user_id = ? AND " + (byLocalId ? "local_id" : "message_id") + " = ?", new String[]{convId, userId, id});
   }

   /** The user's stored message of a conversation by sequence number, or null. */
   public Message findMessage(String convId, String userId, long seq) {
      // seq is bound as text. SQLite applies the column's INTEGER affinity when comparing, so "42"
      // matches a stored 42.
      return queryMessage("conversation_id = ? AND user_id = ? AND seq = ?", new String[]{convId, userId, String.valueOf(seq)});
   }

   /** The user's newest stored message of a conversation, or null. */
   public Message getLastMessage(String convId, String userId) {
      return queryMessage("conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, userId});
   }

   public long insertMessage(Message message) {
      return this.database.insert("messages", null, toValues(message));
   }

   /** Rewrites the row of the message's local id, or of its server id when it has no local id. */
   public void updateMessage(Message message) {
      // A localDbId of "abc" matches local_id = 'abc'. A null or empty localDbId matches
      // message_id = message.id instead.
      boolean byLocalId = message.localDbId != null && message.localDbId.length() > 0;
      this.database.update("messages", toValues(message), "conversation_id = ? AND user_id = ? AND " + (byLocalId ? "local_id" : "message_id") + " = ?",
            new String[]{message.conversationId, message.ownerId, byLocalId ? message.localDbId : message.id});
   }

   /**
    * Builds the WHERE shared by the id-list methods and appends the arguments in placeholder
    * order. For ids {"a","b"} it returns ... message_id IN (?,?) with args [convId, userId, "a",
    * "b"]. An empty array gives IN (), which SQLite accepts and which matches no row.
    */
   private static String idList(String convId, String userId, String[] ids, List<String> args) {
      args.add(convId);
      args.add(userId);
      StringBuilder in = new StringBuilder();
      for (String id : ids) {
         in.append(in.length() == 0 ? "?" : ",?");
         args.add(id);
      }
      return "conversation_id = ? AND user_id = ? AND message_id IN (" + in + ")";
   }

   public void deleteMessages(String convId, String userId, String[] messageIds) {
      List<String> args = new ArrayList<>();
      String where = idList(convId, userId, messageIds, args);
      this.database.delete("messages", where, args.toArray(new String[0]));
   }

   /** The newest server time among the given messages, 0 if none is stored. */
   public long getLatestCreatedAt(String convId, String userId, String[] messageIds) {
      List<String> args = new ArrayList<>();
      String where = idList(convId, userId, messageIds, args);
      Cursor cursor = this.database.rawQuery("SELECT MAX(server_created_at) FROM messages WHERE " + where, args.toArray(new String[0]));
      // MAX over no matching rows still yields one row, and that row holds NULL.
      long latest = cursor.moveToFirst() ? cursor.getLong(0) : 0;
      cursor.close();
      return latest;
   }

   /**
    * A receipt: the user's messages of msgType with seq up to seq rise to DELIVERED (status 1) or
    * READ (status 2); none goes back.
    */
   public void saveMessageStatus(int status, long seq, String convId, String userId, int msgType) {
      // Any status other than 2 is treated as DELIVERED. The state < ? condition only raises rows.
      // Example: status 2 and seq 10 set every message of that msgType with seq at most 10 and a
      // lower state to READ, while rows already at READ are untouched.
      int state = (status == 2 ? Message.State.READ : Message.State.DELIVERED).getValue();
      this.database.execSQL("UPDATE messages SET state = ? WHERE conversation_id = ? AND user_id = ? AND msg_type = ? AND seq <= ? AND state < ?",
            new Object[]{state, convId, userId, msgType, seq, state});
   }

   private long participantSeq(String sql, String convId, String userId) {
      Cursor cursor = this.database.rawQuery(sql, new String[]{convId, userId});
      long seq = cursor.moveToFirst() ? cursor.getLong(0) : 0;
      cursor.close();
      return seq;
   }

   /** The highest seq another participant has received. */
   public long getDeliveredSeq(String convId, String userId) {
      // The given user is excluded and the furthest other member is taken: with members at
      // received 5 and 8, this returns 8 even though one member is behind.
      return participantSeq("SELECT MAX(last_msg_received_seq) FROM participants WHERE conversation_id = ? AND user_id != ?", convId, userId);
   }

   /** The highest seq another participant has seen. */
   public long getReadSeq(String convId, String userId) {
      return participantSeq("SELECT MAX(last_msg_seen_seq) FROM participants WHERE conversation_id = ? AND user_id != ?", convId, userId);
   }

   /** The highest seq the user has seen. */
   public long getReceivedReadSeq(String convId, String userId) {
      // Unlike the two methods above, this reads the user's own row; a user who is not a
      // participant gets 0, because no row comes back.
      return participantSeq("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ?", convId, userId);
   }
}
