/*
 * Delivers the server's result for a call request to the StatusListener registered under its
 * requestId in CallState.listeners. The work runs on the client scheduler. An r of 0 calls
 * onSuccess, and any other r becomes a MilatroError whose text comes from a fixed code table. The
 * listener is then unregistered, and replies with no registered listener are dropped.
 */
package handler;

import app.media.CallState;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import signaling.SignalingRequest;
import org.json.JSONException;

public final class CallErrorHandler2 extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    int r = signalingRequest.getInt("r");
                    final int requestId = signalingRequest.getInt("requestId");
                    StatusListener statusListener = CallState.listeners.get(requestId);
                    // Nothing is removed on this path, and a second reply for an id already
                    // handled ends here because its listener is gone.
                    if (statusListener == null) {
                        return;
                    }
                    if (r == 0) {
                        statusListener.onSuccess();
                    } else {
                        String message;
                        // Codes 1 to 6 have fixed texts. Any other nonzero code reports "Unknown
                        // error." but keeps the raw code in the MilatroError.
                        switch (r) {
                            case 1:
                                message = "Call not found.";
                                break;
                            case 2:
                                message = "User is null.";
                                break;
                            case 3:
                                message = "User not in call.";
                                break;
                            case 4:
                                message = "Json error";
                                break;
                            case 5:
                                message = "User id is null";
                                break;
                            case 6:
                                message = "This is not a call.";
                                break;
                            default:
                                message = "Unknown error.";
                                break;
                        }
                        // For example, r 3 gives MilatroError(3, "User not in call.") and r 9
                        // gives MilatroError(9, "Unknown error.").
                        statusListener.onError(new MilatroError(r, message));
                    }
                    // A JSONException thrown before this line leaves the listener registered.
                    CallState.listeners.remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
