/*
 * Applies a server reply that lists participants removed from a conversation. On r == 0 it builds
 * a User for each entry of the removed array and drops those users from the locally stored
 * conversation's participant list. It then removes them in the database and marks the conversation
 * LEFT if the current user was among them. Finally it saves the conversation, calls the
 * CallbackListener<List<User>> from client.callbacksByRequestId, and announces an UPDATE change.
 * On failure the callback gets an error with r and the server message. All of this runs on the
 * client's scheduler.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.ConversationDatabase;
import signaling.SignalingRequest;

public final class ParticipantsRemovedResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        client.scheduler.execute(new ParticipantsRemovedTask(request, client));
    }

    private static final class ParticipantsRemovedTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        ParticipantsRemovedTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            request.parse();
            try {
                int r = request.getInt("r");
                int requestId = request.getInt("requestId");
                // get, not remove: the callback stays registered under requestId.
                CallbackListener<List<User>> listener = client.callbacksByRequestId.get(requestId);
                // convId is required even in failure replies. Without it, the JSONException ends
                // the task before any callback runs.
                String convId = request.getString("convId");
                if (r == 0) {
                    ConversationDatabase dbHelper = ConversationDatabase.getInstance(client.context);
                    JSONArray jaRemoved = (JSONArray) request.get("removed");
                    String[] removedIds = new String[jaRemoved.length()];
                    // Returned to the caller. It holds every entry of the reply, including ids not
                    // present locally.
                    ArrayList<User> removed = new ArrayList<>();
                    // Null when the conversation is not stored locally. The participant list and
                    // state are then left alone and no UPDATE is sent, but removeParticipants still
                    // runs.
                    Conversation conv = dbHelper.getConversation(convId, client.getUserId());
                    boolean selfRemoved = false;
                    List<User> participants = null;
                    if (conv != null) {
                        participants = conv.getParticipants();
                    }
                    // Each entry needs a user field. displayName and avatarUrl are read with
                    // optString, so they may be absent.
                    for (int i = 0; i < jaRemoved.length(); i++) {
                        JSONObject joRemoved = jaRemoved.getJSONObject(i);
                        String removedId = joRemoved.getString("user");
                        if (removedId.equals(client.getUserId())) {
                            selfRemoved = true;
                        }
                        removedIds[i] = removedId;
                        String displayName = joRemoved.optString("displayName");
                        String avatarUrl = joRemoved.optString("avatarUrl");
                        User user = new User(removedId);
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        removed.add(user);
                        // Only the first matching participant is removed per id. For example,
                        // participants [a, b, c] with removed [b] leaves [a, c].
                        if (participants != null) {
                            for (int j = 0; j < participants.size(); j++) {
                                User u = participants.get(j);
                                String userId = u.getUserId();
                                if (removedId.equals(userId)) {
                                    participants.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    // Called with every id, whether or not the conversation is stored.
                    dbHelper.removeParticipants(convId, removedIds);
                    // The current user was among the removed participants
                    if (selfRemoved) {
                        if (conv != null) {
                            conv.state = Conversation.State.LEFT;
                        }
                    }
                    if (conv != null) {
                        // Saves both the trimmed participant list and any LEFT state in one
                        // update.
                        dbHelper.updateConversation(conv);
                    }
                    if (listener != null) {
                        // The callback runs after the database writes and before the change event.
                        listener.onSuccess(removed);
                    }
                    ChangeEventListener changeEventListener = client.changeEventListener;
                    if (changeEventListener != null && conv != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                    }
                } else {
                    String message = request.optString("message");
                    if (listener != null) {
                        listener.onError(new MilatroError(r, message));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
}
