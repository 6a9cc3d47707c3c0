/*
 * Adapts a camera switch callback to a status listener: success maps to onSuccess, and failure
 * maps to onError with code -1 and the camera's message.
 */
package pending;

import callbacks.ErrorNotifier;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

/**
 * 将摄像头切换结果转发给 StatusListener
 */
public final class CameraSwitchAdapter implements CameraVideoCapturer.CameraSwitchHandler {

    public final StatusListener listener;

    public CameraSwitchAdapter(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        // A null listener is allowed; both results are then dropped.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public final void onCameraSwitchError(String msg) {
        if (listener != null) {
            ErrorNotifier.notifyError(-1, msg, listener);
        }
    }
}
