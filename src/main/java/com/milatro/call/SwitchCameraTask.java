/*
 * Asks the local video track to switch to the camera opposite the current isFrontCamera value,
 * named by the call's stored camera name. With no local track nothing happens and no listener is
 * called.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

/**
 * Task đổi camera
 */
public final class SwitchCameraTask implements Runnable{

    public final MilatroCall2 call;
    public final StatusListener listener;

    public SwitchCameraTask(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (call.localVideoTrack != null) {
            call.localVideoTrack.switchCamera(new SwitchCameraListener(this), call.isFrontCamera ? call.backCameraName : call.frontCameraName);
        }
    }
}
