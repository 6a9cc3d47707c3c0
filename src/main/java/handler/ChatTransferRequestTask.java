/*
 * Runs synchronously on whatever thread executes the task: it parses the message, fills a new
 * ChatRequest whose owner is this client's user and whose sender is the transferring agent, stores
 * it and then calls the listener.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import signaling.SignalingRequest;

/**
 * Turns a transfer notification into a ChatRequest of type TRANSFER and passes it to the live-chat
 * listener.
 */
public final class ChatTransferRequestTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public ChatTransferRequestTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        request.parse();
        // Missing fields become null rather than failing, so the request may carry null ids.
        String convId = request.getString("convId", null);
        String customerId = request.getString("customerId", null);
        String customerName = request.getString("customerName", null);
        ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(request.getIntValue("channelType"));
        String from = request.getString("from", null);
        String fromUsername = request.getString("fromUsername", null);
        String fromAvatar = request.getString("fromAvatar", null);

        ChatRequest chatRequest = new ChatRequest();
        chatRequest.conversationId = convId;
        chatRequest.customerId = customerId;
        // The owner comes from the client, not the message, so it is always the user receiving the
        // transfer.
        chatRequest.userId = client.getUserId();
        chatRequest.customerName = customerName;
        chatRequest.channelType = channelType;
        chatRequest.requestType = ChatRequest.RequestType.TRANSFER;

        // The sender is built even when from is null, so fromUser may carry a null id, name or
        // avatar.
        User fromUser = new User(from);
        fromUser.setName(fromUsername);
        fromUser.setAvatarUrl(fromAvatar);
        chatRequest.fromUser = fromUser;

        // Stored under convId before the listener runs. A later transfer for the same convId uses
        // the same key.
        client.chatRequestsById.put(convId, chatRequest);

        // Read once into a local, so the null check and the call use the same listener even if the
        // field changes meanwhile.
        LiveChatEventListener chatEventListener = client.liveChatEventListener;
        if (chatEventListener != null) {
            chatEventListener.onReceiveTransferChatRequest(chatRequest);
        }
    }
}
