/*
 * Passes a custom message from another user to the client's connection listener. On the client's
 * scheduler it parses the request, reads the sender id and the message object, and calls
 * onCustomMessage if a listener is set. A missing field prints the JSON error, and nothing is
 * delivered.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

import signaling.SignalingRequest;

public class CustomMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest request) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                request.parse();
                try {
                    String fromUser = request.getString("fromUser");
                    JSONObject message = (JSONObject) request.get("message");
                    MilatroConnectionListener connectionListener = client.connectionListener;
                    if (connectionListener != null) {
                        connectionListener.onCustomMessage(fromUser, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
