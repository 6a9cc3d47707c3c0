// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that video tracks render into. Plain renderer: it keeps its settings and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;
    boolean mirror;
    boolean hardwareScaler;
    RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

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
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
