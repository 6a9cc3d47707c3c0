package com.milatro.video;

import android.media.projection.MediaProjection;

/**
 * Handed to ScreenCapturerAndroid, which the system tells when the screen projection stops.
 */
public class ScreenCaptureCallback extends MediaProjection.Callback {
}
