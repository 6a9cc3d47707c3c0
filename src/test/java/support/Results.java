package support;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

/** Listeners that keep what they were called with, for StandIns.await. */
public final class Results {

    private Results() {
    }

    public static final class Status extends StatusListener {
        public volatile boolean ok;
        public volatile MilatroError error;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
        }

        public boolean done() {
            return ok || error != null;
        }
    }

    public static final class Value<T> extends CallbackListener<T> {
        public volatile boolean ok;
        public volatile T value;
        public volatile MilatroError error;

        @Override
        public void onSuccess(T result) {
            value = result;
            ok = true;
        }

        @Override
        public void onError(MilatroError error) {
            this.error = error;
        }

        public boolean done() {
            return ok || error != null;
        }
    }
}
