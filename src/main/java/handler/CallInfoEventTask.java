/*
 * Hands a call-info message to the listener of the call whose id it names. run parses the request,
 * reads callId and the info object, looks the id up in the client's two call maps and calls
 * onCallInfo synchronously on the thread running the task.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;
import signaling.SignalingRequest;

public final class CallInfoEventTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public CallInfoEventTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            // When info is not a JSON object the cast throws ClassCastException, which the
            // JSONException catch below does not handle.
            JSONObject info = (JSONObject) request.get("info");

            // Calls in client.callsByCallId are tried first, and client.call2sByCallId only when none matches. An id found
            // in neither, or a call without a listener, drops the info silently.
            MilatroCall call = client.callsByCallId.get(callId);
            if (call != null) {
                MilatroCall.MilatroCallListener callListener = call.callListener;
                if (callListener != null) {
                    callListener.onCallInfo(call, info);
                }
            } else {
                MilatroCall2 call2 =
                        client.call2sByCallId.get(callId);
                if (call2 != null) {
                    MilatroCall2.MilatroCallListener callListener =
                            call2.callListener;
                    if (callListener != null) {
                        callListener.onCallInfo(call2, info);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSONException from reading the fields stops the task after printing; no listener
            // hears of it.
            e.printStackTrace();
        }
    }
}
