/*
 * Stores fetched user profiles and replays signaling requests that were held back until those
 * profiles arrived. On the scheduler it parses the reply and, only when r is 0, walks the users
 * array. For each entry it upserts the user into ConversationDatabase, then drains that user's
 * queue in PendingQueues.pendingQueues by dispatching each queued request through the socket
 * thread's handler. Profiles are saved before the replay so a replayed request can read the stored
 * profile.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import app.media.PendingQueues;
import app.order.ConversationDatabase;
import app.connection.SocketThread;

import signaling.SignalingRequest;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsersFetchedHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new UsersFetchedTask(request, client));
  }

  private static final class UsersFetchedTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    UsersFetchedTask(SignalingRequest request, MilatroClient client) {
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      request.parse();

      try {
        int rescode = request.getInt("r");
        if (rescode == 0) {
          JSONArray userJsonArray = request.optJSONArray("users");
          if (userJsonArray != null && userJsonArray.length() > 0) {
            for (int i = 0; i < userJsonArray.length(); i++) {
              JSONObject userJsonObject = userJsonArray.getJSONObject(i);
              // userId is read with getString, so an entry without it throws JSONException and
              // stops processing of the rest of the array.
              String userId = userJsonObject.getString("userId");
              String displayName = userJsonObject.optString("displayName");
              String avatarUrl = userJsonObject.optString("avatarUrl");
              User user;
              boolean existUser = false;
              user = ConversationDatabase.getInstance(client.context).getUser(userId);
              if (user == null) {
                user = new User(userId);
              } else existUser = true;
              // An existing user is always updated here, even when both fields are blank, because
              // optString yields an empty string for a missing key.
              user.setName(displayName);
              user.setAvatarUrl(avatarUrl);
              if (existUser)
                ConversationDatabase.getInstance(client.context).updateUser(user);
              else
                ConversationDatabase.getInstance(client.context).insertUser(user);

              // Replay requests that were waiting for this user's profile
              Queue<SignalingRequest> pendingRequests = PendingQueues.pendingQueues.get(userId);
              if (pendingRequests != null) {
                // Requests are replayed in queue order. The user's entry is then removed, so a
                // later fetch for the same user replays nothing.
                while (!pendingRequests.isEmpty()) {
                  SignalingRequest queuedRequest = pendingRequests.remove();
                  SocketThread socketThread = client.socketConnection;
                  socketThread.handler.dispatch(queuedRequest, socketThread);
                }
                PendingQueues.pendingQueues.remove(userId);
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
