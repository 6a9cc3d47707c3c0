// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value constraints; PeerConnection reads OfferToReceiveAudio/Video and IceRestart. */
public class MediaConstraints {
    /**
     * The library also has an optional list; this stub keeps only the mandatory one.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of the last pair named key, or null. */
    String get(String key) {
        String value = null;
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                value = pair.value;
            }
        }
        return value;
    }

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
