// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** A camera capturer, which can switch to another camera of the device. */
public interface CameraVideoCapturer extends VideoCapturer {
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);

    /** Told, on a background thread, whether a switch succeeded. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events (opening, freezes); a type only here. */
    interface CameraEventsHandler {
    }
}
