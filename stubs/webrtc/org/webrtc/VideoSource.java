// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** A video source fed by a capturer through its observer; no frames arrive. */
public class VideoSource {
    final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Frees nothing, where the library releases the native source.
     */
    public void dispose() {
    }
}
