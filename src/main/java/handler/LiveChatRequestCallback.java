/*
 * Dispatches a fetched list of chat requests to the live-chat listener in list order. NORMAL
 * requests go to onReceiveChatRequest and every other type goes to onReceiveTransferChatRequest.
 * With no listener, each item is skipped.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;

public final class LiveChatRequestCallback
extends CallbackListener<List<ChatRequest>> {
    public final MilatroClient client;

    public LiveChatRequestCallback(MilatroClient milatroClient) {
        this.client = milatroClient;
    }

    @Override
    public final void onSuccess(List<ChatRequest> list) {
        LiveChatEventListener liveChatEventListener = this.client.liveChatEventListener;
        for (int i = 0; i < list.size(); ++i) {
            ChatRequest chatRequest = list.get(i);
            // Any type other than NORMAL is treated as a transfer, so a newly added request type
            // would also be reported that way.
            if (chatRequest.getRequestType() != ChatRequest.RequestType.NORMAL) {
                if (liveChatEventListener == null) continue;
                liveChatEventListener.onReceiveTransferChatRequest(chatRequest);
                continue;
            }
            if (liveChatEventListener == null) continue;
            liveChatEventListener.onReceiveChatRequest(chatRequest);
        }
    }
}
