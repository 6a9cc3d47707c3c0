/*
 * Handles the reply to a push token registration. It maps r to success or failure and notifies the
 * listener under requestId. It then rewrites the stored push record for this package, keeping the
 * same token with the new status. The record is kept in TokenStorage as JSON with a "token" field.
 */
package handler;

import android.content.Context;

import app.media.CallState;
import app.media.TokenStorage;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegisterHandler extends MessageHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                request.parse();

                try {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    Context context = client.context;
                    // For example, package "com.example.app" gives the key
                    // "push_register_com.example.app".
                    String pushKey = "push_register_" + context.getPackageName();
                    String pushStatus;
                    boolean success;
                    String message;

                    // r 2 also counts as success and yields "registered". Every other code,
                    // negative ones included, becomes "fail" with the package-name message.
                    if (r == 0 || r == 2) {
                        success = true;
                        pushStatus = "registered";
                        message = "Push token is registered successfully.";
                    } else {
                        success = false;
                        pushStatus = "fail";
                        message = "Fail to register push token. Package name is not configured.";
                    }

                    // The listener is called before storage is updated, so a callback that reads
                    // the stored status can still see the old value.
                    StatusListener listener = CallState.listeners.get(requestId);
                    if (listener != null) {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, message));
                        }
                    }

                    String pushTokenString = TokenStorage.getInstance(context).getValue(pushKey);
                    // Only an existing record is updated. When none was saved, the new status is
                    // not persisted anywhere.
                    if (pushTokenString != null) {
                        String pushToken = new JSONObject(pushTokenString).getString("token");
                        TokenStorage.getInstance(context).saveToken(pushKey, pushToken, pushStatus);
                    }
                } catch (JSONException e) {
                    // A stored record that is not valid JSON or lacks "token" ends here, after the
                    // listener has already been told.
                    e.printStackTrace();
                }
            }
        });
    }
}
