/*
 * Handles the server's reply to a message fetch. On r 0 it walks the msgs array and builds or
 * updates one Message per entry from its content, media fields and sender info. Each message gets
 * a delivery state from the conversation's stored sequence marks and is written to
 * ConversationDatabase. The sorted list then goes to the waiting callback. The callback is found
 * in client.callbacksByRequestId by the reply's requestId, so it must be registered there before
 * the reply arrives. All of this, including database writes and the callback, runs on the thread
 * calling run.
 */
package handler;

import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;
import signaling.SignalingRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a get-messages reply into stored Message objects. It then passes them to the listener
 * registered under the reply's requestId, sorted by creation time.
 */
public final class GetAttachmentsTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public GetAttachmentsTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            // If reading r or requestId fails, the catch at the end only prints the trace and the
            // callback is never told.
            int r = this.request.getInt("r");
            int requestId = this.request.getInt("requestId");
            // The listener may be absent, so every report below checks it for null. This task does
            // not remove the entry.
            CallbackListener<List<Message>> callbackListener = this.client.callbacksByRequestId.get(requestId);
            // A nonzero r is a server error; its code and the reply's message are passed to
            // onError further down.
            if (r == 0) {
                // optJSONArray gives null both when msgs is absent and when it is not an array.
                JSONArray messagesJson = this.request.optJSONArray("msgs");
                // A missing or empty msgs array is reported as error -3, not as success with an
                // empty list.
                if (messagesJson == null || messagesJson.length() <= 0) {
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-3, "No message found."));
                    }
                    return;
                }
                // Opened once and reused for every message in the batch.
                ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(this.client.context);
                ArrayList<Message> messages = new ArrayList<Message>();
                for (int i = 0; i < messagesJson.length(); ++i) {
                    // An entry that is not an object throws here; earlier entries stay written,
                    // the rest are skipped and no callback runs.
                    JSONObject messageJson = messagesJson.getJSONObject(i);
                    // optString never returns null, so the lookups below always receive a String.
                    String conversationId = messageJson.optString("convId");
                    // If the conversation is not stored locally, all three sequence marks stay 0.
                    // Then only a message with seq 0 or below, including one with no seq, can pass
                    // the DELIVERED/READ comparisons.
                    Conversation conversation = conversationDatabase.getConversation(conversationId, this.client.getUserId());
                    long deliveredSeq = 0L;
                    long readSeq = 0L;
                    long receivedReadSeq = 0L;
                    if (conversation != null) {
                        // Three separate reads per message, repeated even when several messages
                        // share one conversation.
                        deliveredSeq = conversationDatabase.getDeliveredSeq(conversationId, this.client.getUserId());
                        readSeq = conversationDatabase.getReadSeq(conversationId, this.client.getUserId());
                        receivedReadSeq = conversationDatabase.getReceivedReadSeq(conversationId, this.client.getUserId());
                    }
                    String localDbId = messageJson.optString("localDbId");
                    String messageId = messageJson.optString("id");
                    // Absent keys give empty strings and 0 rather than null or an error, so a
                    // message without created counts as created at 0 when sorted.
                    long created = messageJson.optLong("created");
                    // fromUser is never null, so the equals check on it further down cannot throw.
                    String fromUser = messageJson.optString("user");
                    long sequence = messageJson.optLong("seq");
                    // Location, sticker and contact are never read from the JSON. These defaults
                    // are always written to the message, including one that was already stored.
                    double latitude = 0.0;
                    double longitude = 0.0;
                    String fileUrl = "";
                    String fileName = "";
                    long fileLength = 0L;
                    String thumbnailUrl = "";
                    int duration = 0;
                    float imageRatio = 0.0f;
                    String stickerName = "";
                    String stickerCategory = "";
                    String contact = "";
                    JSONObject contentJson = messageJson.optJSONObject("content");
                    // A message with no content object is neither stored nor returned.
                    if (contentJson != null) {
                        String text = contentJson.optString("content");
                        // Falls back to the text key when content is empty or whitespace only.
                        if (text.equals("") || text.trim().length() == 0) {
                            text = contentJson.optString("text");
                        }
                        // The type comes from the message's own type field. Types not listed below
                        // keep the empty media defaults.
                        Message.Type type = Message.Type.getType(messageJson.optInt("type"));
                        switch (type) {
                            default: {
                                break;
                            }
                            case AUDIO: {
                                JSONObject audioJson = contentJson.optJSONObject("audio");
                                if (audioJson == null) break;
                                // Audio keeps only a file URL and a duration; its thumbnail and
                                // ratio stay at the defaults.
                                fileUrl = audioJson.optString("filePath");
                                // optInt gives 0 when duration is absent.
                                duration = audioJson.optInt("duration");
                                break;
                            }
                            case VIDEO: {
                                JSONObject videoJson = contentJson.optJSONObject("video");
                                if (videoJson == null) break;
                                // optDouble gives NaN when ratio is absent, so such a video gets a
                                // NaN image ratio. Photos behave the same way.
                                imageRatio = (float) videoJson.optDouble("ratio");
                                fileUrl = videoJson.optString("filePath");
                                duration = videoJson.optInt("duration");
                                // The thumbnail is stored in thumbnailUrl, while the video itself
                                // goes to fileUrl.
                                thumbnailUrl = videoJson.optString("thumbnail");
                                break;
                            }
                            case PHOTO: {
                                JSONObject photoJson = contentJson.optJSONObject("photo");
                                if (photoJson == null) break;
                                imageRatio = (float) photoJson.optDouble("ratio");
                                fileUrl = photoJson.optString("filePath");
                                thumbnailUrl = photoJson.optString("thumbnail");
                                break;
                            }
                            case FILE: {
                                JSONObject fileJson = contentJson.optJSONObject("file");
                                if (fileJson == null) break;
                                fileUrl = fileJson.optString("filePath");
                                fileName = fileJson.optString("filename");
                                // An absent length gives 0, the same as the default.
                                fileLength = fileJson.optLong("length");
                                break;
                            }
                        }
                        // Each message carries its own deletedStatus.
                        boolean deleted = messageJson.optInt("deletedStatus") != 0;
                        // Looks up an existing row by conversation and message id, so a message
                        // fetched again is updated rather than inserted twice.
                        Message message = conversationDatabase.getMessage(conversationId, messageId, this.client.getUserId(), false);
                        boolean existing = true;
                        if (message == null) {
                            existing = false;
                            message = new Message();
                        }
                        // These fields are overwritten on an existing row as well, so a message
                        // fetched again takes the server's values.
                        message.conversationId = conversationId;
                        message.localDbId = localDbId;
                        message.id = messageId;
                        message.setCreatedAt(created);
                        message.senderId = fromUser;
                        JSONObject senderInfo = messageJson.optJSONObject("senderInfo");
                        if (senderInfo != null) {
                            // The has() checks keep any earlier sender name or avatar when the key
                            // is absent.
                            if (senderInfo.has("display_name")) {
                                message.senderName = senderInfo.optString("display_name");
                            }
                            if (senderInfo.has("avatar_url")) {
                                message.senderAvatarUrl = senderInfo.optString("avatar_url");
                            }
                        }
                        message.sequence = sequence;
                        message.content = text;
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
                        // Uses the same user id as the lookups, so the row belongs to the current
                        // user.
                        message.ownerId = this.client.getUserId();
                        message.setStickerCategory(stickerCategory);
                        message.setStickerName(stickerName);
                        // Later checks override earlier ones. Example with deliveredSeq 10 and
                        // readSeq 7: seq 5 becomes READ, seq 9 becomes DELIVERED, seq 12 stays
                        // SENT.
                        if (fromUser.equals(this.client.getUserId())) {
                            message.msgType = Message.MsgType.SEND;
                            message.setState(Message.State.SENT);
                            // Uses <=, so with deliveredSeq 10 a message with seq 10 becomes
                            // DELIVERED, not just SENT.
                            if (sequence <= deliveredSeq) {
                                message.setState(Message.State.DELIVERED);
                            }
                            if (sequence <= readSeq) {
                                message.setState(Message.State.READ);
                            }
                        } else {
                            // Received messages start as DELIVERED and become READ only when seq
                            // <= receivedReadSeq.
                            message.msgType = Message.MsgType.RECEIVE;
                            message.setState(Message.State.DELIVERED);
                            // Example with receivedReadSeq 4: seq 4 becomes READ and seq 5 stays
                            // DELIVERED.
                            if (sequence <= receivedReadSeq) {
                                message.setState(Message.State.READ);
                            }
                        }
                        // Metadata is read from the content object, not from the message itself.
                        JSONObject metadata = contentJson.optJSONObject("metadata");
                        // Existing custom data is kept when metadata is absent.
                        if (metadata != null) {
                            message.setCustomData(metadata);
                        }
                        // Written last, after every other field, just before the row is saved.
                        message.deleted = deleted;
                        // Every row is written before the callback runs, so the listener only sees
                        // persisted messages.
                        if (existing) {
                            // updateMessage is chosen because getMessage found a row, so the
                            // stored row is replaced rather than duplicated.
                            conversationDatabase.updateMessage(message);
                        } else {
                            conversationDatabase.insertMessage(message);
                        }
                        // Only messages with content reach the list; if no entry has content,
                        // onSuccess still runs with an empty list instead of error -3.
                        messages.add(message);
                    }
                }
                // Sorted by creation time here, so the order of the server array does not matter.
                Collections.sort(messages, new MessageCreatedAtComparator());
                if (callbackListener != null) {
                    callbackListener.onSuccess(messages);
                }
                return;
            }
            // A nonzero r with no listener registered is dropped without any trace.
            if (callbackListener == null) return;
            callbackListener.onError(new MilatroError(r, this.request.optString("message")));
        }
        catch (JSONException jsonException) {
            // Only prints; rows written before the failure stay in the database and the callback
            // is not called.
            jsonException.printStackTrace();
        }
    }
}
