// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

/** An EGL base with its context; no GL is set up. */
public class EglBase {
    final Context context = new Context() {
    };

    EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }

    /** The context renderers and capture helpers are bound to. */
    public interface Context {
    }
}
