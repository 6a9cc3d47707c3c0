/*
 * Callbacks for an agent's live-chat events; the ChatRequest objects handed out here carry accept,
 * reject and answerTransfer, which send the agent's answer back.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/** Live-chat events of the current user: routed and transferred requests, timeouts, chat ends. */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    /**
     * state says whether another device accepted or rejected the request.
     */
    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);

    /** The live chat waited too long: in the queue, or for this agent's answer. */
    void onTimeoutInQueue(Conversation conversation);

    void onConversationEnded(Conversation conversation, User endedBy);
}
