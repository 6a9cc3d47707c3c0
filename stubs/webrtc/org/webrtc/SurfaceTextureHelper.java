// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** The capture thread's texture helper; no thread or texture is made. It remembers whether it was disposed. */
public class SurfaceTextureHelper {
    volatile boolean disposed;

    SurfaceTextureHelper() {
    }

    /**
     * Ignores both arguments, where the library starts a handler thread by this name.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
        disposed = true;
    }
}
