/*
 * Turns a server reply that lists pending chat requests into ChatRequest objects and delivers them
 * to the callback registered under the reply's requestId. run parses the request and then branches
 * on the result code r. When r is zero and the chatRequests array is non-empty, it builds each
 * ChatRequest, records it in client.chatRequestsById under its convId and passes the whole list to
 * onSuccess. An empty or absent array, or a non-zero r, goes to onError instead. A JSONException
 * ends the task with only a stack trace, and the callback is not notified.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetChatRequestsTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    public GetChatRequestsTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // parse has to run before any getter reads fields from the request.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            CallbackListener<List<ChatRequest>> listener = client.callbacksByRequestId.get(requestId);
            List<ChatRequest> chatRequests = new ArrayList<>();
            if (r == 0) { // Success
                JSONArray chatRequestsArray = request.getJSONArray("chatRequests");
                if (chatRequestsArray != null && chatRequestsArray.length() > 0) {
                    for (int i = 0; i < chatRequestsArray.length(); i++) {
                        JSONObject chatRequestObj = chatRequestsArray.getJSONObject(i);
                        // optString yields an empty string for a missing key, so typeStr.equals
                        // below cannot fail on an absent type; missing ids and names are stored as
                        // empty strings.
                        String convId = chatRequestObj.optString("convId");
                        String customerId = chatRequestObj.optString("customerId");
                        String typeStr = chatRequestObj.optString("type");
                        String customerName = chatRequestObj.optString("customerName");
                        ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(chatRequestObj.optInt("channelType"));

                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.conversationId = convId;
                        chatRequest.customerId = customerId;
                        chatRequest.userId = client.getUserId();
                        chatRequest.customerName = customerName;
                        chatRequest.channelType = channelType;
                        // Only the exact value "transfer" sets a request type; any other value
                        // leaves requestType as ChatRequest initializes it.
                        if (typeStr.equals("transfer")) {
                            chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                        }

                        chatRequests.add(chatRequest);
                        client.chatRequestsById.put(convId, chatRequest);
                    }

                    if (listener != null) {
                        listener.onSuccess(chatRequests);
                    }
                } else {
                    if (listener != null) {
                        // An empty array is reported as error code -3, not as success with an
                        // empty list.
                        listener.onError(new MilatroError(-3, "No chat request found."));
                    }
                }
            } else {
                if (listener != null) {
                    // The server's own r value becomes the error code.
                    listener.onError(new MilatroError(r, "Failed to load chat request"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
