/*
 * Applies a signaling progress code from the server to a MilatroCall found by callId. On the
 * client scheduler it maps the code to a signaling state and display texts and records it as
 * callStatus. For an answer (200) it stores the peer device id and, on outbound calls, applies the
 * SDP and ICE candidates held under callId plus deviceId, then starts stats and reports. The
 * listener is then told of the new state, and any code of 400 or more releases the call
 * afterwards.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.MilatroCall;
import signaling.SignalingRequest;
import org.json.JSONException;
import org.json.JSONObject;
import pending.NameValue;

import java.util.concurrent.LinkedBlockingQueue;

public final class CallSignalingHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SignalingRequest signalingRequest) {
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                signalingRequest.parse();
                try {
                    String callId = signalingRequest.getString("callId");
                    int code = signalingRequest.getInt("code");
                    String deviceId = signalingRequest.getString("deviceId", "");
                    // Codes for callIds without a call in callsByCallId are dropped.
                    final MilatroCall call = client.callsByCallId.get(callId);
                    if (call == null) {
                        return;
                    }
                    // The raw code is passed on as sipCode only for app-to-phone calls; every
                    // other call reports -1.
                    int sipCode = -1;
                    if (call.isAppToPhoneCall()) {
                        sipCode = code;
                    }

                    String message;
                    String sipMessage;
                    MilatroCall.SignalingState signalingState = MilatroCall.SignalingState.CALLING;
                    // Each code picks a state and two texts. For example, 183 yields RINGING with
                    // "Ringing" and "Session Progress", 404 falls to the default and yields ENDED
                    // with "Ended", and 302 yields empty texts while the state stays CALLING.
                    switch (code) {
                        case 100:
                            message = "Calling";
                            sipMessage = "Trying";
                            break;
                        case 180:
                            message = "Ringing";
                            sipMessage = "Ringing";
                            signalingState = MilatroCall.SignalingState.RINGING;
                            break;
                        case 183:
                            message = "Ringing";
                            sipMessage = "Session Progress";
                            signalingState = MilatroCall.SignalingState.RINGING;
                            break;
                        case 486:
                        case 603:
                            message = "Busy Here";
                            sipMessage = "Busy Here";
                            signalingState = MilatroCall.SignalingState.BUSY;
                            break;
                        case 200:
                            message = "Starting";
                            sipMessage = "OK";
                            signalingState = MilatroCall.SignalingState.ANSWERED;
                            break;
                        default:
                            if (code >= 400) {
                                message = "Ended";
                                sipMessage = "";
                                signalingState = MilatroCall.SignalingState.ENDED;
                            } else {
                                message = "";
                                sipMessage = "";
                            }
                            break;
                    }
                    // callStatus keeps the raw code, even when the switch has no case for it.
                    call.callStatus = code;
                    if (code == 200) {
                        call.peerDeviceId = deviceId;
                        CallMediaManager peerSession = call.peerSession;
                        // If ICE has already connected when the answer arrives, the
                        // status becomes 1000 while the reported state stays ANSWERED.
                        if (peerSession.iceConnected) {
                            call.callStatus = 1000;
                        }
                        if (call.outbound) {
                            // Pending signaling and queued candidates are keyed by the plain
                            // concatenation of callId and deviceId, so callId "c1" with deviceId
                            // "d2" uses the key "c1d2".
                            String key = callId + deviceId;
                            NameValue signaling = client.signalingByCallId.get(key);
                            if (signaling != null) {
                                try {
                                    // The stored entry is removed only after setRemoteSdp returns;
                                    // if its text fails to parse, the entry stays in the map.
                                    peerSession.setRemoteSdp(call, new JSONObject(signaling.value));
                                    client.signalingByCallId.remove(key);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // If remoteDescriptionSet is still false, the queued candidates are
                            // left in place.
                            if (call.remoteDescriptionSet) {
                                LinkedBlockingQueue<NameValue> queuedMessages = client.queuedMessages.get(key);
                                if (queuedMessages != null) {
                                    // The remote SDP is applied before the queued candidates,
                                    // which are drained in arrival order. A malformed candidate is
                                    // logged and skipped. This happens only when
                                    // remoteDescriptionSet is set.
                                    while (!queuedMessages.isEmpty()) {
                                        NameValue iceCandidate = queuedMessages.poll();
                                        try {
                                            peerSession.addIceCandidate(new JSONObject(iceCandidate.value));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Stats start only for calls that are not P2P, while reports start for
                            // every answered outbound call.
                            if (!call.isP2P()) {
                                call.startStats();
                            }
                            call.startReports();
                        }
                    }
                    // The state is stored before the listener runs, so the listener reads the
                    // updated call.
                    call.signalingState = signalingState;
                    MilatroCall.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        if (!call.isAppToPhoneCall()) {
                            // Calls that are not app-to-phone get an empty SIP text to match their
                            // sipCode of -1.
                            sipMessage = "";
                        }
                        callListener.onSignalingStateChange(call, signalingState, message, sipCode, sipMessage);
                    }
                    if (code == 486 || code == 603 || code >= 400) {
                        // Release comes after the listener callback, so a 486 or 603 is first
                        // reported as BUSY and then releases the call like any other code of 400
                        // or more.
                        call.release(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
