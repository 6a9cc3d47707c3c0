// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import android.content.Context;

/** Lists the stand-in cameras (see CameraCapturer) through the Camera2 API's enumerator, which every host supports. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * The library checks the cameras' hardware level here instead.
     */
    public static boolean isSupported(Context context) {
        return true;
    }
}
