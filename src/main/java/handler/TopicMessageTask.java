/*
 * Delivers a topic message to the connection listener. It passes the message object's userId, or
 * an empty string when that field is absent, together with the whole parsed payload.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;
import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public TopicMessageTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        MilatroConnectionListener connectionListener = this.client.connectionListener;
        // With no connection listener the payload is not inspected at all, so a malformed message
        // produces no log.
        if (connectionListener != null) {
            JSONObject payload = this.request.json;

            try {
                // A payload without a message object throws, is caught below, and the listener is
                // not called.
                connectionListener.onTopicMessage(
                        payload.getJSONObject("message").optString("userId", ""), payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
