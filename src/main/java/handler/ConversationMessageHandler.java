/*
 * Turns an incoming conversation message into a stored Message and change events. handle only
 * queues a task on client.scheduler. The task parses the request, upserts the sender in the
 * ConversationDatabase singleton, makes sure both the sender and the local user are participants,
 * builds a Message from the type-specific payload, reports received messages, stores the message,
 * then fetches the conversation from the server and emits change events. The user is stored first
 * so the message can take its sender name and avatar from that same User object.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.media.CallState;
import app.media.MilatroRequests;
import app.order.ConversationDatabase;

import signaling.SignalingRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationMessageHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new ConversationMessageTask(request, client));
  }

  private static final class ConversationMessageTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    ConversationMessageTask(SignalingRequest request, MilatroClient client) {
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      // Parses the payload first, since every field read below depends on it.
      request.parse();

      try {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        String from = request.optString("from");
        String displayName = request.optString("displayName");
        String avatarUrl = request.optString("avatarUrl");
        String roleStr = request.optString("role");
        boolean userExists = false;
        User user = db.getUser(from);
        if (user == null) {
          user = new User(from);
        } else userExists = true;
        user.setName(displayName);
        user.setAvatarUrl(avatarUrl);
        if (userExists) {
          // An existing user is rewritten only when the name or avatar is non-blank, so an event
          // without profile fields keeps the stored profile. The in-memory user still carries the
          // new values, which fill senderName and senderAvatarUrl below.
          if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
            db.updateUser(user);
          }
        } else {
          // A new user is always inserted, even with a blank name and avatar.
          db.insertUser(user);
        }

        String convId = request.optString("convId");
        String msgId = request.optString("msgId");
        long createdTime = request.getLong("createdTime");
        long seq = request.getLong("seq");
        JSONObject messageJson = request.getJSONObject("message");

        // Messages whose sender is the local user count as SEND and all others as RECEIVE. This
        // later decides the message state, whether the message is reported, and whether the
        // participant seq is updated.
        Message.MsgType msgType = Message.MsgType.RECEIVE;
        if (from.equals(client.getUserId()))
          msgType = Message.MsgType.SEND;

        boolean senderIsParticipant = db.hasParticipant(convId, from);
        if (!senderIsParticipant) {
          // A sender new to the conversation is added with the message seq in both sequence
          // arguments and the role parsed from roleStr.
          db.addParticipant(convId, from, seq, seq, User.Role.getRole(roleStr));
        }

        boolean selfIsParticipant = db.hasParticipant(convId, client.getUserId());
        // The local user joins with sequence seq and 0 on first sight. Once present, only received
        // messages move its seq forward: receiving seq 57 sets it to 57, while sending leaves it
        // unchanged.
        if (!selfIsParticipant) {
          db.addParticipant(convId, client.getUserId(), seq, 0, User.Role.MEMBER);
        } else {
          if (msgType == Message.MsgType.RECEIVE)
            db.updateParticipantSeq(convId, client.getUserId(), seq);
        }

        // Without a message object only the user and participant updates happen, and nothing is
        // stored or reported.
        if (messageJson != null) {
          // Fields that a type's case doesn't set keep these defaults and are still written to the
          // Message, so a LOCATION message gets fileUrl "" and duration 0.
          String content = "";
          String fileUrl = "";
          String fileName = "";
          long fileLength = 0;
          String thumbUrl = "";
          float imgRatio = 0;
          double lat = 0;
          double lon = 0;
          int duration = 0;
          String stickerCategory = "";
          String stickerName = "";
          ArrayList<User> listParticipants = new ArrayList<>();
          String contact = "";
          content = messageJson.optString("content");
          // The type comes from the request's top level, not from messageJson. Types with no case
          // below keep only the content field.
          Message.Type type = Message.Type.getType(request.getInt("type"));

          switch (type) {
            case RENAME_CONVERSATION:
            case CREATE_CONVERSATION:
              JSONArray participantsJson = messageJson.optJSONArray("participants");
              if (participantsJson != null && participantsJson.length() > 0) {
                for (int i = 0; i < participantsJson.length(); i++) {
                  String participantUserId = participantsJson.getString(i);
                  listParticipants.add(new User(participantUserId));
                }
              }
              // Conversation-control messages store their whole JSON, participants included, as
              // content, replacing the content field.
              content = messageJson.toString();
              break;
            case STICKER:
              JSONObject stickerJson = messageJson.optJSONObject("sticker");
              if (stickerJson != null) {
                stickerCategory = stickerJson.optString("category");
                stickerName = stickerJson.optString("name");
              }
              break;
            case NOTIFICATION:
            case RATING:
              content = messageJson.toString(); // lay string cua json luon
              break;
            case PHOTO:
              JSONObject photoJson = messageJson.optJSONObject("photo");
              if (photoJson != null) {
                // org.json's optDouble yields NaN for a missing key, so a photo without a ratio
                // gets a NaN imgRatio rather than 0. The same holds for the video ratio and for
                // location lat and lon.
                imgRatio = (float) photoJson.optDouble("ratio");
                fileUrl = photoJson.optString("filePath");
                thumbUrl = photoJson.optString("thumbnail");
              }
              break;
            case VIDEO:
              JSONObject videoJson = messageJson.optJSONObject("video");
              if (videoJson != null) {
                imgRatio = (float) videoJson.optDouble("ratio");
                fileUrl = videoJson.optString("filePath");
                duration = videoJson.optInt("duration");
                thumbUrl = videoJson.optString("thumbnail");
              }
              break;
            case AUDIO:
              JSONObject audioJson = messageJson.optJSONObject("audio");
              if (audioJson != null) {
                fileUrl = audioJson.optString("filePath");
                duration = audioJson.optInt("duration");
              }
              break;
            case FILE:
              JSONObject fileJson = messageJson.optJSONObject("file");
              if (fileJson != null) {
                fileUrl = fileJson.optString("filePath");
                fileName = fileJson.optString("filename");
                // optLong and optInt yield 0 when a key is missing.
                fileLength = fileJson.optLong("length");
              }
              break;
            case CONTACT:
              JSONObject contactJson = messageJson.optJSONObject("contact");
              if (contactJson != null) {
                contact = contactJson.optString("vcard");
              }
              break;
            case LOCATION:
              JSONObject locationJson = messageJson.optJSONObject("location");
              if (locationJson != null) {
                lat = locationJson.optDouble("lat");
                lon = locationJson.optDouble("lon");
              }
              break;
          }

          Message message = new Message();
          message.conversationId = convId;
          message.id = msgId;
          message.setCreatedAt(createdTime);
          message.senderId = from;
          message.senderName = user.getName();
          message.senderAvatarUrl = user.getAvatarUrl();
          message.sequence = seq;
          message.content = content;
          message.type = type;
          message.msgType = msgType;
          if (msgType == Message.MsgType.RECEIVE)
            message.setState(Message.State.DELIVERED);
          else
            message.setState(Message.State.SENT);
          message.setLatitude(lat);
          message.setLongitude(lon);
          message.setFileUrl(fileUrl);
          message.setThumbnailUrl(thumbUrl);
          message.setDuration(duration);
          message.setImageRatio(imgRatio);
          message.setContact(contact);
          message.setFileName(fileName);
          message.setFileLength(fileLength);
          message.ownerId = client.getUserId();
          message.setStickerCategory(stickerCategory);
          message.setStickerName(stickerName);

          JSONObject metadata = messageJson.optJSONObject("metadata");
          if (metadata != null) {
            message.setCustomData(metadata);
          }

          // Only received messages are reported, and the report goes out before the message is
          // inserted locally.
          if (msgType == Message.MsgType.RECEIVE) {
            int requestId;
            synchronized (CallState.lock) {
              // The increment runs under lock so concurrent tasks get distinct ids. For
              // example, requestCounter 41 gives request id 42.
              requestId = ++CallState.requestCounter;
            }
            MilatroRequests.reportChatMessage(client, requestId, message, 1);
          }

          db.insertMessage(message);

          // The listener is read once. Both the callback and the event below use this snapshot and
          // skip notification when it is null.
          ChangeEventListener listener = client.changeEventListener;
          // A conversation not stored yet is saved and reported as INSERT with its new db id.
          // Otherwise it is reported as UPDATE.
          client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(final Conversation conversation) {
              boolean storedLocally = db.getConversation(convId, client.getUserId()) != null;
              if (storedLocally) {
                if (listener != null) {
                  listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                }
              } else {
                // The long row id from insertConversation is narrowed to int for dbId.
                conversation.dbId = (int) db.insertConversation(conversation);
                if (listener != null) {
                  listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                }
              }
            }
          });

          // The message INSERT event is emitted right after the server fetch is started, without
          // waiting for its callback.
          if (listener != null) {
            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
          }
        }
      } catch (JSONException e) {
        // A JSON failure ends the task, but user and participant writes already made are kept.
        e.printStackTrace();
      }
    }
  }
}
