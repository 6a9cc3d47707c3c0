/*
 * A StatusListener whose onSuccess does nothing, used where the outcome is ignored.
 */
package handler;

import com.milatro.listener.StatusListener;

public final class EmptyStatusListener
extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
