/*
 * Acts as an upload progress callback, passing written byte counts to an optional status listener
 * as whole percentages.
 */
package app.media;

import com.milatro.listener.StatusListener;

public final class ProgressReporter implements ProgressMultipartEntity.ProgressListener {

    public final FileUploadTask task;
    public final StatusListener statusListener;

    public ProgressReporter(FileUploadTask task, StatusListener statusListener) {
        this.task = task;
        this.statusListener = statusListener;
    }

    // Converts the transferred byte count into a percentage of the task's content length
    @Override
    public final void reportProgress(long bytesWritten) {
        // A null listener silently drops progress.
        if (this.statusListener != null) {
            // Float division keeps fractions until the int cast truncates them: 1 of 3 bytes
            // reports 33.
            this.statusListener.onProgress((int) (((float) bytesWritten) / this.task.contentLength * 100.0f));
        }
    }
}
