/*
 * Applies a member-removed notice to the locally stored group conversation. handle only queues
 * applyMemberRemoved on client.scheduler, and the public static method can also be called
 * directly. The method drops the removed user from the participant list and the participant rows.
 * If the removed user is this client's own user, it deletes the conversation with its messages and
 * participants; otherwise it saves the conversation and raises an UPDATE event. Nothing happens
 * when the group is not stored locally.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.ConversationDatabase;
import signaling.SignalingRequest;

public class GroupMemberRemovedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(() -> applyMemberRemoved(request, client));
    }

    public static void applyMemberRemoved(SignalingRequest request, MilatroClient client) {
        request.parse();
        try {
            ConversationDatabase db = ConversationDatabase.getInstance(client.context);
            String groupId = request.getString("groupId");
            String removedBy = request.getString("removedBy");
            String removedInfo = request.getString("removedInfo");
            // removedInfo is itself a JSON string and is parsed again here to read the removed
            // user's id; invalid JSON throws and ends the update.
            String removedUser = new JSONObject(removedInfo).optString("user");
            Conversation conversation = db.getConversation(groupId, client.getUserId());
            ChangeEventListener changeEventListener = client.changeEventListener;
            if (conversation != null) {
                List<User> participants = conversation.getParticipants();
                //Remove participant in group
                for (int i = 0; i < participants.size(); i++) {
                    // Only the first matching participant is removed; the loop breaks right after,
                    // which also keeps the index valid after remove(i).
                    if (removedUser.equals(participants.get(i).getUserId())) {
                        participants.remove(i);
                        db.removeParticipants(groupId, new String[]{removedUser});
                        break;
                    }
                }

                //Removed
                if (removedUser.equals(client.getUserId())) {
                    //DB
                    db.deleteConversation(groupId, client.getUserId());
                    //Delete messages
                    String msgSql = "DELETE FROM messages WHERE conversation_id = ? AND user_id = ?";
                    // Messages are deleted only for this user's copy, while participant rows are
                    // deleted for every user of the group.
                    db.database.execSQL(msgSql, new String[]{groupId, client.getUserId()});
                    //Delete participants
                    String participantsSql = "DELETE FROM participants WHERE conversation_id = ?";
                    db.database.execSQL(participantsSql, new String[]{groupId});

                    //Event
                    if (changeEventListener != null) {
                        // The DELETE event carries the conversation object that was loaded before
                        // deletion.
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                    }
                } else {
                    //DB
                    // Another member was removed, so the conversation is saved and an UPDATE event
                    // is sent, even if that user was not in the list.
                    db.updateConversation(conversation);
                    if (changeEventListener != null) {
                        changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
