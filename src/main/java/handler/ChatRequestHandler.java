/*
 * Turns a server chat request into a ChatRequest on the client scheduler. It records the request
 * in chatRequestsById under its conversation id and passes it to the live chat listener if one is
 * set.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;
import signaling.SignalingRequest;

public final class ChatRequestHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                String convId = signalingRequest.optString("convId");
                String customerId = signalingRequest.optString("customerId");
                String customerName = signalingRequest.optString("customerName");
                int channelType = signalingRequest.getIntValue("channelType");
                ChatRequest.ChannelType type = ChatRequest.ChannelType.getType(channelType);
                final ChatRequest chatRequest = new ChatRequest();
                chatRequest.conversationId = convId;
                chatRequest.customerId = customerId;
                // userId is the local client's id, not a value taken from the message.
                chatRequest.userId = client.getUserId();
                chatRequest.customerName = customerName;
                chatRequest.channelType = type;
                // A later request with the same convId replaces this entry. The map is filled
                // before the listener is called, so the listener can look the request up there.
                client.chatRequestsById.put(convId, chatRequest);
                LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                if (liveChatEventListener != null) {
                    liveChatEventListener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
