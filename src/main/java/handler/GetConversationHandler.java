/*
 * Handles the reply that lists users added to a conversation. On the client's scheduler it parses
 * the reply and finds the waiting callback by requestId. For a zero result code it stores each
 * added user and participant row in the local ConversationDatabase and adds the users to the
 * loaded conversation. It then hands the user list to the callback and raises an UPDATE change
 * event. Any other result code goes to the callback as an error.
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

public class GetConversationHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    String convId = request.getString("convId");
                    // A requestId with no registered callback still updates the database; only the
                    // callbacks are skipped.
                    final CallbackListener<List<User>> listener = client.callbacksByRequestId.get(requestId);
                    // Zero in r marks success; any other value is treated as an error code.
                    if (r == 0) {
                        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                        JSONArray added = (JSONArray) request.get("added");
                        ArrayList<User> users = new ArrayList<>();
                        // The conversation is loaded once before the loop; if it is not in the
                        // database, users are still stored, but the in-memory participant list and
                        // the change event are skipped.
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        for (int i = 0; i < added.length(); i++) {
                            JSONObject each = added.getJSONObject(i);
                            String userId = each.getString("user");
                            String displayName = each.optString("displayName");
                            String avatarUrl = each.optString("avatarUrl");
                            String role = each.optString("role");
                            User user = db.getUser(userId);
                            // userExists records whether getUser found a stored row, which chooses
                            // updateUser over insertUser below.
                            boolean userExists = false;
                            if (user == null) {
                                user = new User(userId);
                            } else {
                                userExists = true;
                            }
                            // Name, avatar and role are overwritten from the reply even when those
                            // fields are missing, in which case optString gives an empty string.
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            user.setRole(User.Role.getRole(role));
                            users.add(user);

                            if (userExists) {
                                db.updateUser(user);
                            } else {
                                db.insertUser(user);
                            }
                            // The participant row takes role MEMBER and two zero values; the
                            // parsed role is kept only on the User.
                            db.addParticipant(convId, userId, 0, 0, User.Role.MEMBER);
                            if(conversation != null) {
                                conversation.getParticipants().add(user);
                            }
                        }

                        if (listener != null) {
                            // The callback receives every added user, new and existing, in reply
                            // order.
                            listener.onSuccess(users);
                        }

                        // The UPDATE event follows the listener callback and carries conversation;
                        // none is sent when it was not found locally.
                        ChangeEventListener changeEventListener = client.changeEventListener;
                        if (changeEventListener != null && conversation != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }

                    } else {
                        // A missing message gives an empty one; the listener still gets the error.
                        String message = request.optString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
