/*
 * Ends a call at most once: if the call is not released and is not already ENDED or BUSY, it sends
 * a request to the server, marks the call ENDED with status 487 and releases its video room.
 * Request ids come from a counter shared under CallState.lock. The listener that handles the reply
 * is stored in CallState.listeners under that id.
 */
package com.milatro.call;

import app.media.CallState;
import app.media.MilatroRequests;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;

/**
 * Task dùng để kết thúc cuộc gọi hiện tại
 */
public final class EndCallTask implements Runnable {

    public final MilatroCall2 call;
    public final StatusListener listener;

    public EndCallTask(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (call.released) {
            return;
        }
        if (call.signalingState != MilatroCall2.SignalingState.ENDED && call.signalingState != MilatroCall2.SignalingState.BUSY) {
            // Without a callId no request is sent, but the call is still marked ENDED and its room
            // released below.
            if (call.callId != null) {
                int requestId;
                synchronized (CallState.lock) {
                    CallState.requestCounter++;
                    requestId = CallState.requestCounter;
                }
                // Outgoing or already answered calls are ended outright. An unanswered incoming
                // call is declined with state 486 instead, and EndCallListener handles that reply.
                if (call.isOutgoing || call.signalingState == MilatroCall2.SignalingState.ANSWERED) {
                    // With a null listener nothing is registered for this request, so its reply
                    // has no handler here.
                    if (listener != null) {
                        CallState.listeners.put(requestId, listener);
                    }
                    MilatroRequests.endVideoRoomCall(call.client, requestId, call.callId);
                } else {
                    CallState.listeners.put(requestId, new EndCallListener(this));
                    MilatroRequests.sendVideoRoomCallState(call.client, requestId, call.callId, 486);
                }
            }
            // The state is set right after sending, before any reply, so a second run of this task
            // returns at the state check above.
            call.callStatus = 487;
            call.signalingState = MilatroCall2.SignalingState.ENDED;
            // room is cleared after release so the call keeps no reference to the released room.
            if (call.room != null) {
                MilatroVideo.release(call.room);
                call.room = null;
            }
        }
    }
}
