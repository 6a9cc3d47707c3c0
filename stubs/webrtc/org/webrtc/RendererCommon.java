// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** Types shared by the renderers. */
public class RendererCommon {
    private RendererCommon() {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /** Render events (first frame, frame size); a type only here. */
    public interface RendererEvents {
    }
}
