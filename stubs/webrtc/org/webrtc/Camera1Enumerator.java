// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** Lists the stand-in cameras (see CameraCapturer) through the Camera1 API's enumerator. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
    }

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.deviceNames();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.FRONT.equals(deviceName);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return CameraCapturer.BACK.equals(deviceName);
    }

    /**
     * The events handler is ignored here, so no camera events reach it, whereas the library's
     * capturer reports to it.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.create(deviceName);
    }
}
