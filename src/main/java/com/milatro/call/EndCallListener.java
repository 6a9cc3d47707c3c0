/*
 * Handles the server reply to the decline request that an EndCallTask sends for an unanswered
 * incoming call. On success it notifies the task's own listener, reports ENDED to the call
 * listener and then removes the call from the client's call2sByCallId map. On error it runs the
 * inherited handling, then forwards the same error to the task's listener, and the call stays in
 * the map.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Listener tương ứng với Task {@link EndCallTask}
 */
public final class EndCallListener extends StatusListener {

    public final EndCallTask task;

    public EndCallListener(EndCallTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
        }
        if (task.call.callListener != null) {
            task.call.callListener.onSignalingStateChange(task.call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
        }
        task.call.client.call2sByCallId.remove(task.call.callId);
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (task.listener != null) {
            task.listener.onError(error);
        }
    }
}
