// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** A data channel; a type only here, none is ever opened. */
public class DataChannel {
    DataChannel() {
    }
}
