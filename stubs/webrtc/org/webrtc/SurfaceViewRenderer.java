// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that video tracks render into. Plain renderer: it keeps its EGL context and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
    }

    public void release() {
        eglContext = null;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    /**
     * Drops every frame, where the library draws it onto the surface.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
