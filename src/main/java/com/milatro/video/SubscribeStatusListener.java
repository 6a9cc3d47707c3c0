/*
 * Subscription outcome listener whose success callback does nothing.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public final class SubscribeStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
