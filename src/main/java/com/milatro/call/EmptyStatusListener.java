/*
 * Status listener with an empty success handler; errors go to the inherited handler.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public final class EmptyStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
        // Empty method
    }
}
