/*
 * Declines a call by sending call state 486 to the server, then marks the call ENDED with status
 * 487 right away, before any reply arrives. The request id comes from the counter shared under
 * CallState.lock, and a RejectCallListener is registered under it to handle the answer. Unlike
 * EndCallTask, it checks neither released nor the current state.
 */
package com.milatro.call;

import app.media.CallState;
import app.media.MilatroRequests;

import com.milatro.listener.StatusListener;

/**
 * Task dùng để reject cuộc gọi
 */
public final class RejectCallTask implements Runnable {

    public final MilatroCall2 call;
    public final StatusListener listener;

    public RejectCallTask(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        int requestId;
        synchronized (CallState.lock) {
            CallState.requestCounter++;
            requestId = CallState.requestCounter;
        }
        CallState.listeners.put(requestId, new RejectCallListener(this));
        MilatroRequests.sendVideoRoomCallState(call.client, requestId, call.callId, 486);
        call.callStatus = 487;
        call.signalingState = MilatroCall2.SignalingState.ENDED;
    }
}
