/*
 * Runs on the client scheduler for each incoming-call notification. A callId already in
 * callsByCallId is dropped. Otherwise a call is built from the request fields, and the request
 * itself is put into pendingRequests under the callId before the connection listener is told.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;
import signaling.SignalingRequest;

import org.json.JSONException;

/**
 * Builds an incoming MilatroCall from the signaling request and hands it to the connection
 * listener.
 */
public final class IncomingCallTask implements Runnable {
    private final SignalingRequest request;
    private final MilatroClient client;

    public IncomingCallTask(SignalingRequest request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            MilatroCall oldCall = client.callsByCallId.get(callId);
            // The call is already known, ignore the duplicate notification
            if (oldCall != null) {
                return;
            }
            // peerToPeerCall, fromNumber, toNumber, fromInternal and video are read with throwing
            // getters, so a missing one ends the task without announcing a call. The aliases and
            // the custom data default to empty strings.
            boolean p2pCall = request.getBoolean("peerToPeerCall");
            String fromNumber = request.getString("fromNumber");
            String toNumber = request.getString("toNumber");
            boolean fromInternal = request.getBoolean("fromInternal");
            boolean isVideoCall = request.getBoolean("video");
            String fromAlias = request.optString("fromAlias", "");
            String toAlias = request.optString("toAlias", "");
            String customDataFromYourServer = request.optString("customDataFromYourServer", "");

            MilatroCall newCall = new MilatroCall(client, callId, fromNumber, toNumber);
            // phoneToApp is the negation of fromInternal, so fromInternal false gives phoneToApp
            // true.
            newCall.phoneToApp = !fromInternal;
            newCall.setVideoCall(isVideoCall);
            newCall.fromAlias = fromAlias;
            newCall.toAlias = toAlias;
            // outbound false marks the call as received by this client.
            newCall.outbound = false;
            newCall.customDataFromServer = customDataFromYourServer;
            newCall.p2p = p2pCall;
            // Stored before onIncomingCall, so the request is already in pendingRequests when the
            // listener runs. With no listener, the request still stays there.
            client.pendingRequests.put(callId, request);

            MilatroConnectionListener connectionListener = client.connectionListener;
            if (connectionListener != null) {
                connectionListener.onIncomingCall(newCall);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
