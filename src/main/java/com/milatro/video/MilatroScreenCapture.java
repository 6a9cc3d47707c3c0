/*
 * Creates a screen-sharing video track and gets the user's MediaProjection consent to feed it.
 * Both constructors build an enabled MilatroVideoTrack of type SCREEN and work out capture
 * dimensions from the window; they differ in how the consent result returns. The AppCompatActivity
 * constructor registers a result launcher whose callback starts the capture, and it pairs with
 * startCapture(listener). The Activity constructor keeps the activity; there the caller uses
 * startCapture(requestCode, listener) and passes the returned Intent to createCapture. Both paths
 * call captureCallback with the track once capture starts.
 */
package com.milatro.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.ScreenCapturerAndroid;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class MilatroScreenCapture {
    public MilatroVideoTrack videoTrack;
    public MediaProjectionManager mediaProjectionManager;
    public Activity activity;
    public ActivityResultLauncher<Intent> activityResultLauncher;
    public CallbackListener<MilatroVideoTrack> captureCallback;
    public VideoDimensions dimensions;

    /**
     * This constructor leaves activity null, so only startCapture(listener) works with an instance
     * built here.
     */
    public MilatroScreenCapture(AppCompatActivity activity) {
        this.videoTrack = new MilatroVideoTrack();
        this.videoTrack.createSource();
        this.videoTrack.initialize();
        this.videoTrack.enable();
        this.videoTrack.createTrack();
        this.videoTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);

        // On API 30 and later, the size is the window bounds minus the system-bar insets. For
        // example, 1080x2400 bounds with 80 top and 130 bottom insets give 1080x2190.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            dimensions = new VideoDimensions(
                    metrics.getBounds().width() - insets.left - insets.right,
                    metrics.getBounds().height() - insets.top - insets.bottom
            );
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            // Older devices use the real display size halved with integer division; 1080x2400
            // becomes 540x1200.
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        // androidx requires registration before the activity reaches STARTED, so this constructor
        // must run early, such as in onCreate.
        this.activityResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A denied or cancelled request does nothing; captureCallback gets no failure
                    // call.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        videoTrack.startScreenCapture(activity, dimensions, new ScreenCapturerAndroid(result.getData(), new ScreenCaptureCallback()));
                        if (captureCallback != null) {
                            captureCallback.onSuccess(videoTrack);
                        }
                    }
                }
        );
        this.mediaProjectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public MilatroScreenCapture(Activity activity) {
        this.activity = activity;
        this.videoTrack = new MilatroVideoTrack();
        this.videoTrack.createSource();
        this.videoTrack.initialize();
        this.videoTrack.enable();
        this.videoTrack.createTrack();
        this.videoTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            dimensions = new VideoDimensions(
                    metrics.getBounds().width() - insets.left - insets.right,
                    metrics.getBounds().height() - insets.top - insets.bottom
            );
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            dimensions = new VideoDimensions(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2);
        }

        this.mediaProjectionManager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void startCapture(CallbackListener<MilatroVideoTrack> listener) {
        // The listener is stored before launching so the result callback can read it. Each call
        // replaces the previous listener.
        this.captureCallback = listener;
        activityResultLauncher.launch(mediaProjectionManager.createScreenCaptureIntent());
    }

    public void startCapture(int requestCode, CallbackListener<MilatroVideoTrack> listener) {
        this.captureCallback = listener;
        // The result arrives in the activity's own onActivityResult under requestCode, and the
        // caller must pass its Intent to createCapture.
        activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), requestCode);
    }

    /**
     * Expects the Intent from an OK result; the result code is not checked here.
     */
    public void createCapture(Intent data) {
        videoTrack.startScreenCapture(activity, dimensions, new ScreenCapturerAndroid(data, new ScreenCaptureCallback()));
        if (captureCallback != null) {
            captureCallback.onSuccess(videoTrack);
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static class Builder {
        public MilatroScreenCapture buildWithAppCompatActivity(AppCompatActivity activity) {
            return new MilatroScreenCapture(activity);
        }

        public MilatroScreenCapture buildWithActivity(Activity activity) {
            return new MilatroScreenCapture(activity);
        }
    }
}
