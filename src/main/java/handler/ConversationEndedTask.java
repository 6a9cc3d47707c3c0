/*
 * Marks a locally stored conversation as ended when the server reports it, then tells the
 * live-chat listener which user ended it. Notices for conversations not stored for this user, or
 * already ended, are dropped. A notice whose ending user is not stored yet is parked until that
 * user's profile arrives. JSON errors are only printed.
 */
package handler;

import app.media.PendingQueues;
import app.order.ConversationDatabase;
import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;
import signaling.SignalingRequest;

import org.json.JSONException;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ConversationEndedTask
implements Runnable {
    public final SignalingRequest request;
    public final MilatroClient client;

    public ConversationEndedTask(SignalingRequest signalingRequest, MilatroClient milatroClient) {
        this.request = signalingRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            String conversationId = this.request.getString("convId");
            String endedBy = this.request.getString("endedby");
            ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(this.client.context);
            Conversation conversation = conversationDatabase.getConversation(conversationId, this.client.getUserId());
            // A conversation missing from the local database is ignored, and nothing is fetched
            // from the server for it.
            if (conversation == null) {
                return;
            }
            // Skipping an already ended conversation keeps a repeated notice from saving it again
            // and firing onConversationEnded twice.
            if (conversation.isEnded()) {
                return;
            }
            // The user who ended it is looked up in the local database by the endedby id. An unknown
            // user's profile is asked for first: the notice waits in PendingQueues until
            // UsersFetchedHandler has stored it, which hands the notice on again.
            User user = conversationDatabase.getUser(endedBy);
            if (user == null) {
                // computeIfAbsent makes one queue per user id, so several notices waiting on the
                // same unknown user share that queue and all of them are kept.
                PendingQueues.pendingQueues.computeIfAbsent(endedBy, k -> new ConcurrentLinkedQueue<>()).add(this.request);
                this.client.getUsersInfo(Collections.singletonList(endedBy));
                return;
            }
            // The flag is saved before the listener runs, so a listener that reads the database
            // already sees the conversation as ended.
            conversation.ended = true;
            conversationDatabase.updateConversation(conversation);
            LiveChatEventListener liveChatEventListener = this.client.liveChatEventListener;
            if (liveChatEventListener != null) {
                liveChatEventListener.onConversationEnded(conversation, user);
            }
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
