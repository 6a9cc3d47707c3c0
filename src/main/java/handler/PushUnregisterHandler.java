/*
 * Handles the reply to a push token unregistration. On r 0 it rewrites the JSON array stored under
 * "push_unregister", dropping each entry whose "user_name" matches the reply's
 * package.projectId.userId, and removes the key once nothing is left. It then notifies the
 * listener under requestId. This happens only when the reply's projectId and userId are this
 * client's, so replies for other accounts just clean storage. r 1 and 2 get specific failure
 * texts.
 */
package handler;

import android.content.Context;

import app.media.CallState;
import app.media.TokenStorage;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUnregisterHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                request.parse();

                int r;
                // Starts false, so every code other than 0 reaches the listener as an error.
                boolean success = false;
                try {
                    r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    Context context = client.context;
                    // The empty text stays for codes other than 0, 1 and 2, so those errors carry
                    // no message.
                    String message = "";
                    if (r == 0) {
                        success = true;
                        message = "Push token is unregistered successfully.";
                        String pushTokenString = TokenStorage.getInstance(context).getValue("push_unregister");
                        if (pushTokenString != null) {
                            // A malformed stored array, entry or reply id is swallowed by the
                            // inner catch. Storage is left as it was, and success is still
                            // reported below.
                            try {
                                JSONArray pushUnregister = new JSONArray(pushTokenString);
                                JSONArray pushUnregisterNew = new JSONArray();
                                // Entries are matched by package.projectId.userId of the reply, e.g.
                                // package "com.example.app", project 12 and user "u1" give
                                // "com.example.app.12.u1".
                                String userName = context.getPackageName() + "." + request.getInt("projectId") + "." + request.getString("userId");
                                // Keep only the pending entries that belong to other users than the
                                // reply's
                                for (int i = pushUnregister.length() - 1; i >= 0; i--) {
                                    // Walking from the end stores the kept entries in reverse
                                    // order. For example, stored [A, B, C] with B dropped is
                                    // written back as [C, A].
                                    JSONObject entry = pushUnregister.getJSONObject(i);
                                    String entryUserName = entry.getString("user_name");
                                    if (entryUserName == null || !entryUserName.equals(userName)) {
                                        pushUnregisterNew.put(entry);
                                    }
                                }
                                if (pushUnregisterNew.length() > 0) {
                                    // The returned instance is discarded. The entries are written
                                    // through the static TokenStorage.editor, and commit persists
                                    // them.
                                    TokenStorage.getInstance(context);
                                    TokenStorage.editor.putString("push_unregister", pushUnregisterNew.toString());
                                    TokenStorage.editor.commit();
                                } else {
                                    TokenStorage.getInstance(context);
                                    // An empty remainder deletes the key instead of storing "[]",
                                    // so the null check above skips the parse on a later reply.
                                    TokenStorage.editor.remove("push_unregister");
                                    TokenStorage.editor.commit();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    } else if (r == 1) {
                        message = "Fail to unregister push token. Package name is not configured.";
                    } else if (r == 2) {
                        message = "Fail to unregister push token. Device token does not exist.";
                    }

                    // The cleanup above used the reply's ids; a reply that names another project
                    // or user notifies no listener of this client.
                    int projectId = request.getInt("projectId");
                    String userId = request.getString("userId");
                    if (projectId != client.getProjectId() || !userId.equals(client.getUserId())) {
                        return;
                    }

                    StatusListener listener = CallState.listeners.get(requestId);

                    if (listener != null) {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    // A reply lacking r, requestId, projectId or userId aborts here. On r 0 the
                    // stored list may already have been rewritten by then.
                    e.printStackTrace();
                }
            }
        });
    }
}
