// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import android.content.Context;

/**
 * The stand-in camera device: a back camera "0" and a front camera "1", both enumerators list
 * them. A capturer remembers its camera and whether it is capturing; it produces no frames.
 */
class CameraCapturer implements CameraVideoCapturer {
    static final String BACK = "0";
    static final String FRONT = "1";

    String deviceName;
    volatile boolean capturing;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    static String[] deviceNames() {
        return new String[] {BACK, FRONT};
    }

    /** The capturer of a listed camera, or null for an unknown name. */
    static CameraCapturer create(String deviceName) {
        return BACK.equals(deviceName) || FRONT.equals(deviceName) ? new CameraCapturer(deviceName) : null;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    /**
     * Only sets the flag: the size and framerate are ignored and no camera opens, whereas the
     * library opens the camera and hands frames to the observer given to initialize.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Switches on the background thread; the camera must be listed and capture running. */
    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler, final String cameraName) {
        PeerConnectionFactory.signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!capturing) {
                    switchEventsHandler.onCameraSwitchError("Camera is not capturing.");
                } else if (create(cameraName) == null) {
                    switchEventsHandler.onCameraSwitchError("No camera named " + cameraName + ".");
                } else {
                    deviceName = cameraName;
                    switchEventsHandler.onCameraSwitchDone(FRONT.equals(cameraName));
                }
            }
        });
    }
}
