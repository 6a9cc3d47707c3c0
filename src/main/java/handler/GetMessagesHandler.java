/*
 * Turns a get-messages reply into Message objects for the callback registered under its requestId.
 * Unlike the other handlers here, it runs on the calling thread, not on client.scheduler. For a
 * zero result code with a non-empty listMsgs array, each entry is read field by field, and its
 * content object is unpacked according to the message type. The built list then goes to onSuccess.
 * An empty or missing array reports error -100, and a nonzero code reports that code with the
 * reply's message. A JSON error ends parsing with a printed stack trace and no further work.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import signaling.SignalingRequest;

public class GetMessagesHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            // The callback is found in client.callbacksByRequestId by requestId; if none is registered, the reply is
            // parsed but nobody is told.
            final CallbackListener<List<Message>> listener = client.callbacksByRequestId.get(requestId);
            if (r == 0) {
                // optJSONArray gives null when listMsgs is absent or not an array, which leads to
                // the no-message branch below.
                JSONArray listMsgs = request.optJSONArray("listMsgs");
                if (listMsgs != null && listMsgs.length() > 0) {
                    ArrayList<Message> messages = new ArrayList<>();
                    for (int i = 0; i < listMsgs.length(); i++) {
                        // getJSONObject throws if an entry is not an object, which abandons the
                        // whole reply rather than skipping that entry.
                        JSONObject msgObj = listMsgs.getJSONObject(i);
                        // Missing string fields become empty strings and missing numbers become
                        // zero, since the opt getters are used without defaults.
                        String convId = msgObj.optString("convId");
                        String localDbId = msgObj.optString("localDbId");
                        String id = msgObj.optString("id");
                        long created = msgObj.optLong("created");
                        String fromUserId = msgObj.optString("user");
                        long sequence = msgObj.optLong("seq");
                        // These defaults stay in place for any type whose branch below does not
                        // fill them, and all of them are copied onto the message.
                        String fileUrl = "";
                        String thumbnailUrl = "";
                        long fileLength = 0;
                        String fileName = "";
                        int duration = 0;
                        float ratio = 0;
                        double latitude = 0d;
                        double longitude = 0d;
                        String vcard = "";
                        List<User> participants = new ArrayList<>();
                        String stickerCategory = "";
                        String stickerName = "";
                        JSONObject content = msgObj.optJSONObject("content");
                        // An entry without a content object is skipped entirely, so the result can
                        // hold fewer messages than listMsgs, possibly none, and an empty list
                        // still goes to onSuccess.
                        if (content == null) {
                            continue;
                        }
                        // By default the text is the inner content field; some types below replace
                        // it with the whole content object as JSON text.
                        String text = content.optString("content", "");
                        // A missing type field is passed to getType as 0.
                        Message.Type type = Message.Type.getType(msgObj.optInt("type"));
                        JSONObject subObj;
                        switch (type) {
                            case RENAME_CONVERSATION:
                            case CREATE_CONVERSATION:
                                // Each participant id becomes a User holding only that id.
                                JSONArray participantsJsonArray = content.optJSONArray("participants");
                                if (participantsJsonArray != null && participantsJsonArray.length() > 0) {
                                    for (int j = 0; j < participantsJsonArray.length(); j++) {
                                        String participantId = participantsJsonArray.getString(j);
                                        participants.add(new User(participantId));
                                    }
                                }
                                // For create and rename, the stored text is the whole content
                                // object serialized, with the participants array included.
                                text = content.toString();
                                break;
                            case PHOTO:
                                subObj = content.optJSONObject("photo");
                                if (subObj != null) {
                                    fileUrl = subObj.optString("filePath");
                                    thumbnailUrl = subObj.optString("thumbnail");
                                    // A missing ratio reads as NaN from optDouble, not 0, and
                                    // stays NaN after the float cast.
                                    ratio = (float) subObj.optDouble("ratio");
                                }
                                break;
                            case VIDEO:
                                subObj = content.optJSONObject("video");
                                if (subObj != null) {
                                    fileUrl = subObj.optString("filePath");
                                    thumbnailUrl = subObj.optString("thumbnail");
                                    ratio = (float) subObj.optDouble("ratio");
                                    // Video is the only type that sets both ratio and duration.
                                    duration = subObj.optInt("duration");
                                }
                                break;
                            case AUDIO:
                                subObj = content.optJSONObject("audio");
                                if (subObj != null) {
                                    fileUrl = subObj.optString("filePath");
                                    duration = subObj.optInt("duration");
                                }
                                break;
                            case LOCATION:
                                subObj = content.optJSONObject("location");
                                if (subObj != null) {
                                    // A missing lat or lon also reads as NaN, replacing the 0
                                    // defaults.
                                    latitude = subObj.optDouble("lat");
                                    longitude = subObj.optDouble("lon");
                                }
                                break;
                            case CONTACT:
                                subObj = content.optJSONObject("contact");
                                if (subObj != null) {
                                    vcard = subObj.optString("vcard");
                                }
                                break;
                            case FILE:
                                subObj = content.optJSONObject("file");
                                if (subObj != null) {
                                    fileUrl = subObj.optString("filePath");
                                    fileName = subObj.optString("filename");
                                    // Unlike the other media types, a file carries its name and
                                    // length but no thumbnail.
                                    fileLength = subObj.optLong("length");
                                }
                                break;
                            case STICKER:
                                subObj = content.optJSONObject("sticker");
                                if (subObj != null) {
                                    stickerCategory = subObj.optString("category");
                                    stickerName = subObj.optString("name");
                                }
                                break;
                            case RATING:
                            case NOTIFICATION:
                                // Rating and notification messages also keep the serialized
                                // content object as their text.
                                text = content.toString();
                                break;
                            // Any other type keeps the inner content string and the defaults.
                            default:
                                break;
                        }

                        // Metadata is read from the content object, not from the entry, and is
                        // attached only when present.
                        JSONObject metadata = content.optJSONObject("metadata");

                        // Each entry carries its own deletedStatus.
                        int deleted = msgObj.optInt("deletedStatus", 0);
                        // Any nonzero deletedStatus marks the message deleted; for example, 2
                        // gives true, and a missing field gives 0 and false.
                        boolean isDeleted = deleted != 0;

                        Message msg = new Message();
                        msg.conversationId = convId;
                        msg.localDbId = localDbId;
                        msg.id = id;
                        msg.setCreatedAt(created);
                        msg.senderId = fromUserId;
                        JSONObject senderInfo = msgObj.optJSONObject("senderInfo");
                        // Sender name and avatar are set only for keys that are present; otherwise
                        // the Message keeps its own values.
                        if (senderInfo != null) {
                            if (senderInfo.has("display_name")) {
                                msg.senderName = senderInfo.optString("display_name");
                            }
                            if (senderInfo.has("avatar_url")) {
                                msg.senderAvatarUrl = senderInfo.optString("avatar_url");
                            }
                        }
                        msg.sequence = sequence;
                        msg.content = text;
                        msg.type = type;
                        msg.setLatitude(latitude);
                        msg.setLongitude(longitude);
                        msg.setFileUrl(fileUrl);
                        msg.setThumbnailUrl(thumbnailUrl);
                        msg.setDuration(duration);
                        msg.setImageRatio(ratio);
                        msg.setContact(vcard);
                        msg.setFileName(fileName);
                        msg.setFileLength(fileLength);
                        // The owner is this client's own user id, whoever sent the message.
                        msg.ownerId = client.getUserId();
                        msg.setStickerCategory(stickerCategory);
                        msg.setStickerName(stickerName);
                        // A message whose sender id matches the client's user id counts as sent
                        // and already SENT; any other message counts as received and DELIVERED.
                        if (fromUserId.equals(client.getUserId())) {
                            msg.msgType = Message.MsgType.SEND;
                            msg.setState(Message.State.SENT);
                        } else {
                            msg.msgType = Message.MsgType.RECEIVE;
                            msg.setState(Message.State.DELIVERED);
                        }
                        if (metadata != null) {
                            msg.setCustomData(metadata);
                        }
                        msg.deleted = isDeleted;
                        messages.add(msg);
                    }
                    if (listener != null) {
                        // The callback gets the list in listMsgs order, with skipped entries left
                        // out.
                        listener.onSuccess(messages);
                    }

                } else {
                    if (listener != null) {
                        // A success code with no messages is reported as an error with code -100
                        // rather than as an empty list.
                        listener.onError(new MilatroError(-100, "No message found."));
                    }
                }

            } else {
                if (listener != null) {
                    // The server's message is used when present; otherwise the text is Error.
                    listener.onError(new MilatroError(r, request.optString("message", "Error")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
