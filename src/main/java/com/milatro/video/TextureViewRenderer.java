/*
 * Keeps each setting a caller passes in as a public field that other code can read back; none of
 * them changes what the view shows.
 */
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track renders into. Plain renderer: it keeps the settings it is
 * given; it draws nothing.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    public EglBase.Context eglContext;
    public boolean mirror;
    public boolean hardwareScaler;
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    /**
     * rendererEvents is dropped, so this class never reports first frames or resolution changes.
     */
    public void init(EglBase.Context eglContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = eglContext;
    }

    /**
     * Only the context is cleared; mirror, scaling and scaler settings stay for a later init.
     */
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
        this.hardwareScaler = enabled;
    }

    /**
     * Returns without retaining the frame, so nothing is kept after the call.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }
}
