/*
 * Runs on the client scheduler to mirror what another of the user's devices did with a call. The
 * request type chooses the map: callsByCallId for CALL_* and call2sByCallId for CALL2_*, both
 * keyed by the callId inside the data object, and an unknown callId is ignored. For a known call
 * it sets signalingState and callStatus, and marks answeredElsewhere for end, reject and answer.
 * It tells the call's listener through onHandledOnAnotherDevice, then releases the call for end,
 * reject and answer but not for ringing.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a call state reported from another device to a local call: CALL_* types update
 * MilatroCall, CALL2_* types update MilatroCall2.
 */
public final class CallStateTask implements Runnable {
    /**
     * Source of type, of the data object, and of data's callId and code; parsed at the start of
     * run.
     */
    private final SignalingRequest request;
    /**
     * Supplies callsByCallId and call2sByCallId for the callId lookups.
     */
    private final MilatroClient client;

    public CallStateTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();

        try {
            String type = this.request.getString("type");
            if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                // callId and code are read from the data object, not from the request's top level.
                JSONObject json = (JSONObject) this.request.get("data");
                String callId = json.getString("callId");
                MilatroCall call = this.client.callsByCallId.get(callId);
                MilatroCall.SignalingState callState;
                // A callId not present in callsByCallId is ignored without any notification.
                if (call != null) {
                    MilatroCall.MilatroCallListener callListener = call.callListener;
                    if (type.equals("CALL_END")) {
                        callState = MilatroCall.SignalingState.ENDED;
                        String reason = "This call is ended from another device.";
                        call.answeredElsewhere = true;
                        call.signalingState = callState;
                        // 487 is stored as the status of a call ended elsewhere, the same value
                        // CALL2_END stores.
                        call.callStatus = 487;
                        if (callListener != null) {
                            // The listener is told while the call is still unreleased, and
                            // release(true) follows.
                            callListener.onHandledOnAnotherDevice(call, callState, reason);
                        }
                        // CALL_END and a 486 rejection release with true, while an answer
                        // elsewhere releases with false.
                        call.release(true);
                    } else {
                        if (!type.equals("CALL_STATE")) {
                            return;
                        }

                        // code: 486 rejected, 200 answered, 183/180 ringing
                        int code = json.getInt("code");
                        // Another device's ringing, relayed after this call was answered, is stale.
                        if ((code == 180 || code == 183) && (call.callStatus == 200 || call.callStatus == 1000)) {
                            // For example, with callStatus 200, a relayed 180 returns here,
                            // leaving callStatus and signalingState at their answered values.
                            return;
                        }
                        // Stored before the code is dispatched, so an unrecognized code such as
                        // 100 is still kept in callStatus even though nothing else changes.
                        call.callStatus = code;
                        String reason;
                        // 486 is handled in the else branch further down; 200 means answered on
                        // another device.
                        if (code != 486) {
                            if (code == 200) {
                                callState = MilatroCall.SignalingState.ANSWERED;
                                reason = "This call is answered from another device.";
                                call.answeredElsewhere = true;
                                call.signalingState = callState;
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, callState, reason);
                                }

                                // Released with false after the listener is notified, unlike the
                                // true used for end and reject.
                                call.release(false);
                            } else {
                                // Only 183 and 180 remain as ringing codes; any other code returns
                                // after callStatus was already updated.
                                if (code != 183) {
                                    if (code != 180) {
                                        return;
                                    }

                                    // Ringing updates only signalingState and the listener. The
                                    // call is not released, and answeredElsewhere is left as it
                                    // was.
                                    callState = MilatroCall.SignalingState.RINGING;
                                    reason = "This call is ringing from another device.";
                                    call.signalingState = callState;
                                    if (callListener == null) {
                                        return;
                                    }

                                    callListener.onHandledOnAnotherDevice(call, callState, reason);
                                    return;
                                }

                                // 183 is handled the same way as 180: RINGING, a notification, and
                                // no release.
                                callState = MilatroCall.SignalingState.RINGING;
                                reason = "This call is ringing from another device.";
                                call.signalingState = callState;
                                if (callListener == null) {
                                    return;
                                }

                                callListener.onHandledOnAnotherDevice(call, callState, reason);
                                return;
                            }
                        } else {
                            // 486 maps to BUSY, a rejection on another device, and releases the
                            // call with true after the listener is told.
                            callState = MilatroCall.SignalingState.BUSY;
                            reason = "This call is rejected from another device.";
                            call.answeredElsewhere = true;
                            call.signalingState = callState;
                            if (callListener != null) {
                                callListener.onHandledOnAnotherDevice(call, callState, reason);
                            }
                            call.release(true);
                        }
                    }
                }
            } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                // CALL2 messages use the same code mapping but store the code in callStatus and
                // never release the call.
                JSONObject data = (JSONObject) this.request.get("data");
                // Same lookup as above, but against call2sByCallId; an unknown callId is ignored.
                String callId = data.getString("callId");
                MilatroCall2 call2 = this.client.call2sByCallId.get(callId);
                MilatroCall2.SignalingState eventCallState;
                if (call2 != null) {
                    MilatroCall2.MilatroCallListener listener = call2.callListener;
                    if (type.equals("CALL2_END")) {
                        eventCallState = MilatroCall2.SignalingState.ENDED;
                        String reason = "This call is ended from another device.";
                        call2.answeredElsewhere = true;
                        call2.signalingState = eventCallState;
                        // CALL2_END leaves this branch and reaches the release() call at the end
                        // after notifying.
                        call2.callStatus = 487;
                        if (listener != null) {
                            listener.onHandledOnAnotherDevice(call2, eventCallState, reason);
                        }
                    } else {
                        if (!type.equals("CALL2_STATE")) {
                            return;
                        }
                        // There is no stale-ringing check here, so a 180 or 183 overwrites
                        // callStatus even after 200.
                        int code = data.getInt("code");
                        call2.callStatus = code;
                        if (code == 486) {
                            eventCallState = MilatroCall2.SignalingState.BUSY;
                            String reason = "This call is rejected from another device.";
                            call2.answeredElsewhere = true;
                            call2.signalingState = eventCallState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, eventCallState, reason);
                            }
                        } else if (code == 200) {
                            eventCallState = MilatroCall2.SignalingState.ANSWERED;
                            String reason = "This call is answered from another device.";
                            call2.answeredElsewhere = true;
                            call2.signalingState = eventCallState;
                            if (listener != null) {
                                listener.onHandledOnAnotherDevice(call2, eventCallState, reason);
                            }
                        } else if (code == 183) {
                            eventCallState = MilatroCall2.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call2.signalingState = eventCallState;
                            if (listener == null) {
                                return;
                            }
                            listener.onHandledOnAnotherDevice(call2, eventCallState, reason);
                            return;
                        } else {
                            // Unhandled codes return after updating callStatus, without
                            // release().
                            if (code != 180) {
                                return;
                            }
                            eventCallState = MilatroCall2.SignalingState.RINGING;
                            String reason = "This call is ringing from another device.";
                            call2.signalingState = eventCallState;
                            if (listener == null) {
                                return;
                            }
                            listener.onHandledOnAnotherDevice(call2, eventCallState, reason);
                            return;
                        }
                    }
                    // Reached only after CALL2_END, 486 and 200, which leave their branches;
                    // ringing and unknown codes return earlier. The listener is therefore always
                    // told before release() runs.
                    call2.release();
                }
            }
        } catch (JSONException e) {
            // A missing type, callId or code throws before any call field is set, so the call is
            // left unchanged.
            e.printStackTrace();
        }
    }
}
