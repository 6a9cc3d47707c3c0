/*
 * Handles the server's reply to an outgoing call request and, on success, starts the call's media
 * session. run finds the local MilatroCall and StatusListener stored under the reply's requestId.
 * On success it notifies the listener, then either cancels the call or reads the ICE servers,
 * fills in the call's fields and builds a CallMediaManager. That manager's callbacks send local
 * SDP and ICE candidates to the server and relay media events to the call's listener. On failure r
 * becomes a message for both listeners, and CallState.requestCounter, guarded by CallState.lock,
 * supplies the id of every request sent from here.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;
import app.media.MilatroRequests;

import java.util.LinkedList;

import signaling.RequestType;
import signaling.SignalingRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import pending.EndpointInfo;
import pending.IdNamePair;
import pending.NamedEndpoint;

public final class MakeCallTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    public MakeCallTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // parse has to run before any field is read.
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");

            // Missing custom data becomes an empty string, so it can be copied onto the call on
            // either path.
            String customData = request.getString("customDataFromYourServer", "");

            MilatroCall call = client.callsByIntId.get(requestId);
            StatusListener listener = CallState.listeners.get(requestId);
            if (r == 0) { // Success
                // The status listener hears success before the cancel check and ICE parsing, so a
                // later failure in this branch is not reported to it.
                if (listener != null) {
                    listener.onSuccess();
                }

                String callId = request.getString("callId");
                if (call != null && call.getCallStatus() == 487) { // Status 487: ask the server to stop the call
                    int stopRequestId;
                    // The id is incremented and read under CallState.lock, the same lock the SDP
                    // and candidate callbacks use, so two senders cannot take the same id.
                    synchronized (CallState.lock) {
                        stopRequestId = ++CallState.requestCounter;
                    }
                    MilatroRequests.stopCall(client, callId, stopRequestId);
                    // Both entries are removed here because the return skips the removal at the
                    // end of run, and media setup never starts.
                    client.callsByIntId.remove(requestId);
                    CallState.listeners.remove(requestId);
                    return;
                }

                boolean p2p = request.getBoolean("peerToPeerCall");
                // toType matches "external" regardless of case; any other value leaves appToPhone
                // false.
                boolean isAppToPhone = request.getString("toType").equalsIgnoreCase("external");
                JSONArray iceServerArray = (JSONArray) request.get("iceServers");
                LinkedList<NamedEndpoint> iceServers = new LinkedList<>();
                // Each ICE entry needs urls; a missing username or credential is taken as empty.
                // Without urls, JSONException ends the task; no media starts and no error is reported.
                for (int i = 0; i < iceServerArray.length(); i++) {
                    JSONObject iceServerObj = iceServerArray.getJSONObject(i);
                    NamedEndpoint iceServer = new NamedEndpoint(iceServerObj.getString("urls"), iceServerObj.optString("username"), iceServerObj.optString("credential"));
                    iceServers.add(iceServer);
                }

                // Media setup needs the local call object; without one, the reply only reaches the
                // status listener.
                if (call != null) {
                    call.p2p = p2p;
                    call.signalingState = MilatroCall.SignalingState.CALLING;
                    call.callId = callId;
                    call.appToPhone = isAppToPhone;
                    call.customDataFromServer = customData;
                    // Indexing by the server callId keeps the call reachable in callsByCallId
                    // after its request-id entry is removed at the end of run.
                    client.callsByCallId.put(callId, call);

                    call.peerSession = new CallMediaManager(call, iceServers, new CallMediaManager.ProgressCallback() {
                        @Override
                        public void onLocalSdp(IdNamePair pair) {
                            try {
                                JSONObject dataJs = new JSONObject();
                                dataJs.put("sdp", pair.label);
                                // pair.id picks the SDP type: 1 maps to offer, 3 to answer and 2
                                // to pranswer. Any other value sends data without a type field.
                                int sdpType = pair.id;
                                if (sdpType == 1) {
                                    dataJs.put("type", "offer");
                                } else if (sdpType == 3) {
                                    dataJs.put("type", "answer");
                                } else if (sdpType == 2) {
                                    dataJs.put("type", "pranswer");
                                }

                                SignalingRequest sendSdpRequest = new SignalingRequest(RequestType.CALL_SDP_CANDIDATE);
                                sendSdpRequest.put("callId", callId);
                                sendSdpRequest.put("data", dataJs);
                                // Incrementing and reading the counter inside one lock keeps
                                // another sender from changing the id between those two steps.
                                synchronized (CallState.lock) {
                                    CallState.requestCounter++;
                                    sendSdpRequest.put("requestId", CallState.requestCounter);
                                }
                                // Both callbacks send a CALL_SDP_CANDIDATE request, and only this
                                // type field, sdp or candidate, tells them apart.
                                sendSdpRequest.put("type", "sdp");
                                client.packetSender.enqueue(sendSdpRequest);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onIceCandidate(EndpointInfo endpointInfo) {
                            try {
                                JSONObject dataJs = new JSONObject();
                                dataJs.put("sdpMid", endpointInfo.sdpMid);
                                dataJs.put("sdpMLineIndex", endpointInfo.sdpMLineIndex);
                                dataJs.put("candidate", endpointInfo.sdp);

                                SignalingRequest sendIceCandidateRequest = new SignalingRequest(RequestType.CALL_SDP_CANDIDATE);
                                sendIceCandidateRequest.put("callId", callId);
                                synchronized (CallState.lock) {
                                    CallState.requestCounter++;
                                    sendIceCandidateRequest.put("requestId", CallState.requestCounter);
                                }
                                sendIceCandidateRequest.put("type", "candidate");
                                sendIceCandidateRequest.put("data", dataJs);
                                client.packetSender.enqueue(sendIceCandidateRequest);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onIceState(CallMediaManager.ProgressCallback.IceState iceState) {
                            if (iceState == CallMediaManager.ProgressCallback.IceState.CONNECTED) {
                                // On connect, only a call whose status is 200 moves to 1000; any
                                // other status is left as it is, and the listener is told about
                                // the connection either way.
                                if (call.getCallStatus() == 200) {
                                    call.callStatus = 1000;
                                }
                                if (call.callListener != null) {
                                    call.callListener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
                                }
                            }

                            // ICE states other than CONNECTED and DISCONNECTED are ignored.
                            if (iceState == CallMediaManager.ProgressCallback.IceState.DISCONNECTED) {
                                if (call.callListener != null) {
                                    call.callListener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
                                }
                            }
                        }

                        @Override
                        public void onAddStream(MediaStream stream) {
                            call.remoteStream = stream;
                            if (call.callListener != null) {
                                call.callListener.onRemoteStream(call);
                            }
                            // Reapplying the call's mute flag once the remote stream arrives keeps
                            // the session in line with a mute set on the call beforehand.
                            call.peerSession.setMute(call.isMute());
                        }
                    });
                    // The session starts only after the call fields and the callsByCallId entry
                    // are set, so callbacks that fire during startup already see them.
                    call.peerSession.startCall(true);
                    // The status listener has already received onSuccess, so its entry is dropped.
                    CallState.listeners.remove(requestId);
                }
            } else {
                // Codes 1 to 11 get specific messages below; any other non-zero code keeps this
                // generic one.
                String message = "Can not make a call.";
                switch (r) {
                    case 1:
                        message = "answer_url is empty.";
                        break;
                    case 2:
                        message = "answer_url SCCO format is incorrect.";
                        break;
                    case 3:
                        message = "To type is not internal or external.";
                        break;
                    case 4:
                        message = "From number not found.";
                        break;
                    case 5:
                        message = "From number is not your account's answer.";
                        break;
                    case 6:
                        message = "Sip trunk not found.";
                        break;
                    case 7:
                        message = "Sip trunk is not linked to your account.";
                        break;
                    case 8:
                        message = "Your balance is not enough to make a call.";
                        break;
                    case 9:
                        message = "Can not connect to charging server.";
                        break;
                    case 10:
                        message = "Pricing table is not configured.";
                        break;
                    case 11:
                        message = "This call is blocked.";
                        break;
                }

                // The status listener and the call's own listener get the same code and message,
                // and the custom data is stored on the call even though it failed.
                if (listener != null) {
                    listener.onError(new MilatroError(r, message));
                }

                if (call != null) {
                    call.customDataFromServer = customData;
                    if (call.callListener != null) {
                        call.callListener.onError(call, r, message);
                    }
                }
            }
            // Reached after both branches unless an exception was thrown; the early cancel return
            // clears this entry itself.
            client.callsByIntId.remove(requestId);
        } catch (JSONException e) {
            // A JSONException ends the task with only a stack trace, and no error is passed to
            // either listener.
            e.printStackTrace();
        }
    }
}
