/*
 * Callback for a request that returns no data; only onSuccess must be overridden, and errors and
 * progress are ignored by default.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of one request: onSuccess, or onError with the server's code and message.
 */
public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
