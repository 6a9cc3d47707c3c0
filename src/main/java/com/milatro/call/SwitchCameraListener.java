/*
 * Finishes a camera switch. On success it flips the call's front-camera flag through
 * MilatroCall2.setFrontCamera and then tells the task's listener. On error the flag is left
 * unchanged, the inherited handler runs and the error is forwarded.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Listener tương ứng với Task {@link SwitchCameraTask}
 */
public final class SwitchCameraListener extends StatusListener {

    public final SwitchCameraTask task;

    public SwitchCameraListener(SwitchCameraTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        MilatroCall2.setFrontCamera(task.call, !task.call.isFrontCamera);
        if (task.listener != null) {
            task.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (task.listener != null) {
            task.listener.onError(error);
        }
    }
}
