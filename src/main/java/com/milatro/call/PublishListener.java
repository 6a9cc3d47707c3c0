package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Listener tương ứng với Task {@link PublishTask}
 */
public final class PublishListener extends StatusListener {

    public final PublishTask task;

    public PublishListener(PublishTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.call.callListener != null) {
            task.call.callListener.onLocalStream(task.call);
        }
    }

    @Override
    public void onError(MilatroError error) {
        // The MilatroError received is not passed on. The call listener always gets code -1 and
        // this fixed message instead.
        if (task.call.callListener != null) {
            task.call.callListener.onError(task.call, -1, "Can not publish the local video track");
        }
    }
}
