/*
 * Holds one chat message for both the local store and the wire, with its enum codes converted to
 * and from ints. Fields are public and filled directly by whoever reads a row or a reply; the
 * getters and setters only expose them. markAsRead and edit register a request id with CallState
 * and keep this message in client.messagesByRequestId under it, so the reply handler can update
 * this very object.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import app.media.MilatroRequests;
import org.json.JSONObject;

/**
 * A chat message as stored in the local database and exchanged with the server. createdAt is the
 * server time (0 until the server has it); localCreatedAt is the time the message was made here.
 */
public class Message extends MilatroObject {

    /**
     * Codes 0 to 11 follow declaration order, but getType matches by code, not position, so a new
     * type needs a fresh code.
     */
    public enum Type {
        TEXT(0), PHOTO(1), VIDEO(2), AUDIO(3), FILE(4), LOCATION(5), CONTACT(6), STICKER(7),
        NOTIFICATION(8), RATING(9), CREATE_CONVERSATION(10), RENAME_CONVERSATION(11);

        private final short value;

        Type(int value) {
            // Narrowed to short; every code fits.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /** An unknown code is read as TEXT, never null. */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) return type;
            }
            return TEXT;
        }
    }

    public enum State {
        INITIALIZE(0), SENT(1), DELIVERED(2), READ(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown state code, such as 9, falls back to INITIALIZE.
         */
        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) return state;
            }
            return INITIALIZE;
        }
    }

    public enum MsgType {
        SEND(0), RECEIVE(1);

        private final int value;

        MsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only RECEIVE's code 1 gives RECEIVE; 0 and any other value give SEND.
         */
        public static MsgType getMsgType(int value) {
            return value == RECEIVE.value ? RECEIVE : SEND;
        }
    }

    public String id;
    /**
     * Local key that Conversation.sendMessage sets as device, "-message-", time and request id.
     */
    public String localDbId;
    public String conversationId;
    public String senderId;
    public String senderName;
    public String senderAvatarUrl;
    public long createdAt;
    public long localCreatedAt;
    public long updatedAt;
    /**
     * The message's place in its conversation; Conversation.getMessagesFromServer bounds its
     * queries by it.
     */
    public long sequence;
    /**
     * These defaults give an empty text message in the send direction, still in INITIALIZE.
     */
    public Type type = Type.TEXT;
    public String content = "";
    public MsgType msgType = MsgType.SEND;
    public State state = State.INITIALIZE;
    public String ownerId;
    public boolean deleted;
    /**
     * A non-blank value makes Conversation.sendMessage upload the file before sending.
     */
    public String filePath;
    /**
     * For photos and videos, sendMessage fills this from filePath when it is null.
     */
    public String thumbnail;
    public String fileUrl;
    public String thumbnailUrl;
    public float imageRatio;
    public int duration;
    public double latitude;
    public double longitude;
    public String fileName;
    public long fileLength;
    public String contact;
    public String stickerCategory;
    public String stickerName;
    public JSONObject customData;

    /**
     * Leaves localCreatedAt at 0, which sendMessage replaces with the current time; for filling
     * fields one by one.
     */
    public Message() {
    }

    /** A new message to send (Conversation.sendMessage). */
    public Message(Type type, String text) {
        this.type = type;
        this.content = text;
        // Stamped at construction; sendMessage keeps it because it is non-zero.
        this.localCreatedAt = System.currentTimeMillis();
    }

    /** Reports this received message, and those before it, as read. */
    public void markAsRead(MilatroClient client, StatusListener listener) {
        // The listener goes into CallState and the message itself is kept under the same id, so
        // the reply can update it.
        int requestId = CallState.register(listener);
        client.messagesByRequestId.put(requestId, this);
        MilatroRequests.reportChatMessage(client, requestId, this, 2);
    }

    /** Replaces the text of this sent message; the other participants get the new text. */
    public void edit(MilatroClient client, String newText, StatusListener listener) {
        int requestId = CallState.register(listener);
        // The content changes locally before the request leaves; the request also carries newText
        // on its own.
        this.content = newText;
        client.messagesByRequestId.put(requestId, this);
        MilatroRequests.editChatMessage(client, requestId, this, newText);
    }

    public String getId() { return id; }
    public String getLocalId() { return localDbId; }
    public String getConversationId() { return conversationId; }
    public String getSenderId() { return senderId; }
    /**
     * Returns ownerId, the user this copy belongs to; Conversation.getClientId uses the same
     * naming.
     */
    public String getClientId() { return ownerId; }
    public Type getType() { return type; }
    public String getText() { return content; }
    public long getSequence() { return sequence; }
    public long getCreatedAt() { return createdAt; }
    public MsgType getMsgType() { return msgType; }
    public State getState() { return state; }
    public boolean isDeleted() { return deleted; }
    public String getFilePath() { return filePath; }
    public String getThumbnail() { return thumbnail; }
    public String getFileUrl() { return fileUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public float getImageRatio() { return imageRatio; }
    public int getDuration() { return duration; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getFileName() { return fileName; }
    public long getFileLength() { return fileLength; }
    public String getContact() { return contact; }
    public String getStickerCategory() { return stickerCategory; }
    public String getStickerName() { return stickerName; }
    public JSONObject getCustomData() { return customData; }

    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public void setState(State state) { this.state = state; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public void setImageRatio(float imageRatio) { this.imageRatio = imageRatio; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setFileLength(long fileLength) { this.fileLength = fileLength; }
    public void setContact(String contact) { this.contact = contact; }
    public void setStickerCategory(String stickerCategory) { this.stickerCategory = stickerCategory; }
    public void setStickerName(String stickerName) { this.stickerName = stickerName; }
    public void setCustomData(JSONObject customData) { this.customData = customData; }
}
