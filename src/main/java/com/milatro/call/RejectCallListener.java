/*
 * Handles the server reply to a RejectCallTask's decline request. On success it notifies the
 * task's listener, reports ENDED to the call listener and then releases the call. On error it runs
 * the inherited handling and forwards the error, and the call is not released.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Listener tương ứng với Task {@link RejectCallTask}
 */
public final class RejectCallListener extends StatusListener {

    public final RejectCallTask task;

    public RejectCallListener(RejectCallTask task) {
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
        task.call.release();
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (task.listener != null) {
            task.listener.onError(error);
        }
    }
}
