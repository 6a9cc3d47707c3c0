/*
 * Syncs a batch of a conversation's messages from a server reply into the local
 * ConversationDatabase and returns them to the callback registered under the reply's requestId.
 * run first reads the conversation's stored sequence watermarks. It then turns each msgs entry
 * into a Message, picking media fields by type and delivery state by comparing the sequence to
 * those watermarks, and inserts or updates it. The list is sorted by creation time, and the newest
 * received message is reported to the server when it is newer than the stored watermark. The list
 * then goes to onSuccess; a zero r with no messages, or a non-zero r, goes to onError.
 */
package handler;

import android.database.Cursor;

import app.order.ConversationDatabase;
import app.media.MilatroRequests;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessagesTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    public GetMessagesTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // parse has to run before any field is read from the request.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            CallbackListener<List<Message>> listener = client.callbacksByRequestId.get(requestId);
            if (r == 0) { // Success
                JSONArray msgsArray = (JSONArray) request.get("msgs");
                if (msgsArray != null && msgsArray.length() > 0) {
                    ConversationDatabase database = ConversationDatabase.getInstance(client.context);
                    List<Message> messages = new ArrayList<>();
                    String convId = request.getString("convId");

                    Conversation conversation = database.getConversation(convId, client.getUserId());
                    // All four watermarks stay 0 when the conversation is not stored locally yet.
                    // A message whose seq is missing reads as 0 and then compares as read, while
                    // any positive sequence stays SENT or DELIVERED.
                    long lastDeliveredSeq = 0;
                    long lastReadSeq = 0;
                    long lastMsgReceivedSeq = 0;
                    long lastReceivedReadSeq = 0;
                    if (conversation != null) {
                        lastDeliveredSeq = database.getDeliveredSeq(convId, client.getUserId());
                        lastReadSeq = database.getReadSeq(convId, client.getUserId());
                        // Rows are sorted by last_msg_received_seq descending and only the first
                        // is read, so lastMsgReceivedSeq is the highest matching value, or stays 0
                        // when no row matches. The cursor is closed once that value is taken.
                        Cursor cursor = database.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            lastMsgReceivedSeq = cursor.getLong(0);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        lastReceivedReadSeq = database.getReceivedReadSeq(convId, client.getUserId());
                    }

                    for (int i = 0; i < msgsArray.length(); i++) {
                        JSONObject msgObj = msgsArray.getJSONObject(i);
                        // optString and optLong give "" and 0 for missing keys, so an entry
                        // without id, user or seq still yields a message with those defaults.
                        String localDbId = msgObj.optString("localDbId");
                        String id = msgObj.optString("id");
                        long createdAt = msgObj.optLong("created");
                        String sender = msgObj.optString("user");
                        long sequence = msgObj.optLong("seq");

                        String content = "";

                        double latitude = 0;
                        double longitude = 0;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0;
                        String thumbnailUrl = "";
                        int duration = 0;
                        float imageRatio = 0;
                        String stickerCategory = "";
                        String stickerName = "";
                        List<User> participants = new ArrayList<>();
                        String contact = "";

                        JSONObject contentJs = msgObj.optJSONObject("content");
                        // An entry without a content object is skipped entirely: it is neither
                        // stored nor returned.
                        if (contentJs == null) {
                            continue;
                        }
                        content = contentJs.optString("content");
                        // When content is empty or only whitespace, the text field is used
                        // instead; if both are missing, content ends up empty.
                        if (content.equals("") || content.trim().length() == 0) {
                            content = contentJs.optString("text");
                        }

                        Message.Type type = Message.Type.getType(msgObj.optInt("type"));
                        // Types with no case here keep content as read above and leave every media
                        // field at its empty or zero default.
                        switch (type) {
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION:
                                JSONArray participantJsArray = contentJs.optJSONArray("participants");
                                if (participantJsArray != null && participantJsArray.length() > 0) {
                                    for (int j = 0; j < participantJsArray.length(); j++) {
                                        String userId = participantJsArray.getString(j);
                                        participants.add(new User(userId));
                                    }
                                }
                                // For these types the whole content object is stored as its JSON
                                // string, replacing the text read above.
                                content = contentJs.toString();
                                break;
                            case RATING:
                            case NOTIFICATION:
                                content = contentJs.toString();
                                break;
                            case STICKER:
                                JSONObject stickerJs = contentJs.optJSONObject("sticker");
                                if (stickerJs != null) {
                                    stickerCategory = stickerJs.optString("category");
                                    stickerName = stickerJs.optString("name");
                                }
                                break;
                            case PHOTO:
                                JSONObject photoJs = contentJs.optJSONObject("photo");
                                if (photoJs != null) {
                                    fileUrl = photoJs.optString("filePath");
                                    // A missing ratio gives 0 because of the explicit default.
                                    imageRatio = (float) photoJs.optDouble("ratio", 0);
                                    thumbnailUrl = photoJs.optString("thumbnail");
                                }
                                break;
                            case VIDEO:
                                JSONObject videoJs = contentJs.optJSONObject("video");
                                if (videoJs != null) {
                                    fileUrl = videoJs.optString("filePath");
                                    imageRatio = (float) videoJs.optDouble("ratio", 0);
                                    duration = videoJs.optInt("duration");
                                    thumbnailUrl = videoJs.optString("thumbnail");
                                }
                                break;
                            case CONTACT:
                                JSONObject contactJs = contentJs.optJSONObject("contact");
                                if (contactJs != null) {
                                    contact = contactJs.optString("vcard");
                                }
                                break;
                            case FILE:
                                JSONObject fileJs = contentJs.optJSONObject("file");
                                if (fileJs != null) {
                                    fileUrl = fileJs.optString("filePath");
                                    fileName = fileJs.optString("filename");
                                    fileLength = fileJs.optLong("length");
                                }
                                break;
                            case LOCATION:
                                JSONObject locationJs = contentJs.optJSONObject("location");
                                if (locationJs != null) {
                                    // Unlike the ratio fields, optDouble without a default yields
                                    // NaN when lat or lon is absent.
                                    latitude = locationJs.optDouble("lat");
                                    longitude = locationJs.optDouble("lon");
                                }
                                break;
                            case AUDIO:
                                JSONObject audioJs = contentJs.optJSONObject("audio");
                                if (audioJs != null) {
                                    fileUrl = audioJs.optString("filePath");
                                    duration = audioJs.optInt("duration");
                                }
                                break;
                        }

                        // Any non-zero deletedStatus marks the message deleted; a missing field
                        // reads as 0.
                        boolean deleted = msgObj.optInt("deletedStatus") != 0;

                        // An existing row for this convId and id is reused and updated in place,
                        // so fields this loop does not assign keep the values getMessage loaded.
                        // Otherwise a new Message is created and later inserted.
                        Message oldMessage = database.getMessage(convId, id, client.getUserId(), false);
                        boolean insert = false;
                        Message message = oldMessage;
                        if (oldMessage == null) {
                            message = new Message();
                            insert = true;
                        }

                        message.conversationId = convId;
                        message.localDbId = localDbId;
                        message.id = id;
                        message.setCreatedAt(createdAt);
                        message.senderId = sender;

                        JSONObject senderInfo = msgObj.optJSONObject("senderInfo");
                        if (senderInfo != null) {
                            // Name and avatar are overwritten only when their keys are present, so
                            // a reused message otherwise keeps its stored values.
                            if (senderInfo.has("display_name")) {
                                message.senderName = senderInfo.optString("display_name");
                            }
                            if (senderInfo.has("avatar_url")) {
                                message.senderAvatarUrl = senderInfo.optString("avatar_url");
                            }
                        }

                        message.sequence = sequence;
                        message.content = content;
                        message.type = type;
                        message.setLatitude(latitude);
                        message.setLongitude(longitude);
                        message.setFileUrl(fileUrl);
                        message.setThumbnailUrl(thumbnailUrl);
                        message.setDuration(duration);
                        message.setImageRatio(imageRatio);
                        message.setContact(contact);
                        message.setFileName(fileName);
                        message.setFileLength(fileLength);

                        message.ownerId = client.getUserId();
                        message.setStickerCategory(stickerCategory);
                        message.setStickerName(stickerName);


                        // States are applied from weakest to strongest, so the last matching check
                        // wins. For an own message with lastDeliveredSeq 10 and lastReadSeq 7, seq
                        // 12 stays SENT, seq 8 becomes DELIVERED and seq 5 becomes READ. Messages
                        // from others start at DELIVERED and become READ only up to
                        // lastReceivedReadSeq.
                        if (sender.equals(client.getUserId())) {
                            message.msgType = Message.MsgType.SEND;
                            message.setState(Message.State.SENT);
                            if (sequence <= lastDeliveredSeq) {
                                message.setState(Message.State.DELIVERED);
                            }
                            if (sequence <= lastReadSeq) {
                                message.setState(Message.State.READ);
                            }
                        } else {
                            message.msgType = Message.MsgType.RECEIVE;
                            message.setState(Message.State.DELIVERED);
                            if (sequence <= lastReceivedReadSeq) {
                                message.setState(Message.State.READ);
                            }
                        }

                        JSONObject metaDataJs = contentJs.optJSONObject("metadata");
                        // Without metadata the custom data is left alone, so a reused message
                        // keeps what it had.
                        if (metaDataJs != null) {
                            message.setCustomData(metaDataJs);
                        }
                        message.deleted = deleted;

                        if (insert) {
                            database.insertMessage(message);
                        } else {
                            database.updateMessage(message);
                        }
                        messages.add(message);
                    }

                    // Sorting puts the list in creation order whatever the server order was, and
                    // the backward scan below depends on that to find the newest received message.
                    Collections.sort(messages, new MessageCreatedAtComparator());

                    // The list can be empty here when every entry lacked a content object; the
                    // callback then still gets onSuccess with an empty list.
                    if (messages.size() > 0) { // Report last received message
                        Message lastReceivedMsg = null;
                        for (int i = messages.size() - 1; i >= 0; --i) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                lastReceivedMsg = messages.get(i);
                                break;
                            }
                        }
                        // Reporting only when the sequence exceeds the stored watermark avoids
                        // repeats. With lastMsgReceivedSeq 40, a newest received seq of 42 is
                        // reported and a seq of 40 is not.
                        if (lastReceivedMsg != null && (lastReceivedMsg.getSequence() > lastMsgReceivedSeq)) {
                            MilatroRequests.reportChatMessage(client, requestId, lastReceivedMsg, 1);
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(messages);
                    }
                } else {
                    if (listener != null) {
                        // An empty msgs array is reported as code -3 rather than as an empty
                        // success.
                        listener.onError(new MilatroError(-3, "No message found."));
                    }
                }
            } else {
                if (listener != null) {
                    // The server's r becomes the error code.
                    listener.onError(new MilatroError(r, "Failed to load messages"));
                }
            }

        } catch (JSONException e) {
            // A JSONException ends the task with only a stack trace. Messages already written to
            // the database stay there, and the callback is not notified.
            e.printStackTrace();
        }
    }
}
