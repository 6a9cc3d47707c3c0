// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import android.content.Context;

/** Lists the stand-in cameras (see CameraCapturer) through the Camera2 API's enumerator, which every host supports. */
public class Camera2Enumerator implements CameraEnumerator {
    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public static boolean isSupported(Context context) {
        return true;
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

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.create(deviceName);
    }
}
