// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** Where a capturer hands its frames; a type only here. */
public interface CapturerObserver {
}
