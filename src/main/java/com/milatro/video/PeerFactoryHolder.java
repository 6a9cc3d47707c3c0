/*
 * Builds, on first use, the single WebRTC peer connection factory and the EGL base and context
 * that its video encoder and decoder factories share, and keeps them in public static fields for
 * the other video code. getInstance tests the factory while holding a lock on the singleton, so
 * concurrent first calls build everything once.
 */
package com.milatro.video;

import android.content.Context;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

/**
 * The peer connection factory and EGL state shared by all room tracks. getInstance builds them,
 * as CallMediaManager.startCall does for a call, whenever MilatroVideo.release has cleared them.
 */
public final class PeerFactoryHolder {
    public static final PeerFactoryHolder instance = new PeerFactoryHolder();
    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    /**
     * getInstance never assigns this field.
     */
    public static SurfaceTextureHelper surfaceHelper;

    public static PeerFactoryHolder getInstance(Context context) {
        synchronized (instance) {
            // Only the factory is tested, so clearing it alone makes the next call create a new
            // EglBase and context as well.
            if (peerConnectionFactory == null) {
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context != null ? context.getApplicationContext() : null).createInitializationOptions());
                eglBase = EglBase.create();
                eglContext = eglBase.getEglBaseContext();
                DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
                DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
                peerConnectionFactory = PeerConnectionFactory.builder().setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
            }
        }
        return instance;
    }
}
