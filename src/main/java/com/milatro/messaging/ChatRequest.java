/*
 * Holds a live-chat request offered to the agent and sends the agent's answer. accept, reject and
 * answerTransfer each register a request id with CallState and send it with the conversation id,
 * so the server's reply can be matched back to the listener.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import app.media.CallState;
import app.media.MilatroRequests;

/** A live-chat request routed or transferred to the current agent, keyed by its conversation. */
public class ChatRequest {

    public enum ChannelType {
        NORMAL(0), LIVE_CHAT(1), FACEBOOK(2), ZALO(3);

        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the four values; an unknown code such as 7 falls back to NORMAL
         * rather than null.
         */
        public static ChannelType getType(int value) {
            for (ChannelType type : values()) {
                if (type.value == value) return type;
            }
            return NORMAL;
        }
    }

    public enum RequestType {
        NORMAL, TRANSFER
    }

    public enum State {
        ACCEPTED, REJECTED
    }

    public String conversationId;
    public String userId;
    public String customerName;
    public String customerId;
    /**
     * Defaults to LIVE_CHAT; its int value is what accept and reject send.
     */
    public ChannelType channelType = ChannelType.LIVE_CHAT;
    public RequestType requestType = RequestType.NORMAL;
    /** Who transferred the chat; null on a request that was not a transfer. */
    public User fromUser;

    /** Takes the chat; the listener gets the conversation. */
    public void accept(MilatroClient client, CallbackListener<Conversation> listener) {
        // No listener goes into CallState here: the data-returning listener is kept in
        // callbacksByRequestId under the id instead, so the reply can deliver the conversation.
        int requestId = CallState.register(null);
        client.callbacksByRequestId.put(requestId, listener);
        MilatroRequests.sendAgentResponse(client, requestId, conversationId, true, channelType.getValue());
    }

    public void reject(MilatroClient client, StatusListener listener) {
        // Unlike accept, the listener goes straight into CallState and receives no conversation;
        // false marks the answer as a rejection.
        MilatroRequests.sendAgentResponse(client, CallState.register(listener), conversationId, false, channelType.getValue());
    }

    /** Answers a TRANSFER request. */
    public void answerTransfer(MilatroClient client, boolean accept, StatusListener listener) {
        // Sends no channel type, unlike accept and reject.
        MilatroRequests.sendTransferResponse(client, CallState.register(listener), conversationId, accept);
    }

    public String getConversationId() { return conversationId; }
    public String getUserId() { return userId; }
    public String getCustomerName() { return customerName; }
    public RequestType getRequestType() { return requestType; }
}
