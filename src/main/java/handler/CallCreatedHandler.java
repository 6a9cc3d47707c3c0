/*
 * Completes creation of a MilatroCall2 once the server answers a creation request. On the client
 * scheduler it parses the reply and finds the pending call by requestId in call2sByIntId. On
 * success it stores callId and roomToken, starts the video call, indexes the call in
 * call2sByCallId and notifies both the StatusListener in CallState.listeners and the call's own
 * listener. A nonzero r goes to both listeners as an error, and a call already at status 487 is
 * instead ended on the server under a fresh request id.
 */
package handler;

import app.media.CallState;
import app.media.MilatroRequests;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import signaling.SignalingRequest;
import org.json.JSONException;

/**
 * Handles the server's reply to a MilatroCall2 creation request. The call is matched by
 * requestId, not by callId.
 */
public final class CallCreatedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        // Parsing and all map updates run on client.scheduler, not on the thread that delivered
        // the message.
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    int r = signalingRequest.getInt("r");
                    final int requestId = signalingRequest.getInt("requestId");
                    final MilatroCall2 call = client.call2sByIntId.get(requestId);
                    // A reply with no pending call, such as a repeat after the entry was removed,
                    // is dropped.
                    if (call == null) {
                        return;
                    }
                    StatusListener statusListener = CallState.listeners.get(requestId);
                    MilatroCall2.MilatroCallListener callListener = call.callListener;
                    if (r == 0) {
                        final String callId = signalingRequest.getString("callId");
                        // A call already at status 487, the value CallEndedHandler2 assigns when a
                        // call ends, is not started: the newly created room call is closed right
                        // away and neither listener hears of it.
                        if (call.getCallStatus() == 487) {
                            int nextRequestId;
                            // requestCounter is incremented under lock so that request ids taken
                            // concurrently stay distinct. For example, requestCounter 41 yields request
                            // id 42.
                            synchronized (CallState.lock) {
                                CallState.requestCounter += 1;
                                nextRequestId = CallState.requestCounter;
                            }
                            MilatroRequests.endVideoRoomCall(client, nextRequestId, callId);
                            client.call2sByIntId.remove(requestId);
                            return;
                        }
                        signalingRequest.getString("roomId");
                        String token = signalingRequest.getString("roomToken");

                        // callId and roomToken are set on the call before startVideoCall receives
                        // it, and the callId index is added only after that call.
                        call.callId = callId;
                        call.roomToken = token;
                        MilatroVideo.startVideoCall(client, call);

                        client.call2sByCallId.put(callId, call);
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                        if (callListener != null) {
                            callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, signalingRequest.getString("message", "")));
                        }
                        if (callListener != null) {
                            callListener.onError(call, r, signalingRequest.getString("message", ""));
                        }
                    }
                    // This line runs on both the success and the error path, so the requestId
                    // entry is dropped once the reply is handled; a JSONException above skips it.
                    client.call2sByIntId.remove(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
