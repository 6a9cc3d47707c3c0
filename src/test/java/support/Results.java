/*
 * Listeners that keep the single answer of an asynchronous call, success or error, in volatile
 * fields, so the test thread polling through StandIns.await sees writes made in callbacks. done()
 * is the poll condition. The await helpers wait up to 10 seconds for it, then assert which side
 * answered and fail the test otherwise. Status serves calls that return nothing, Value serves
 * calls that return a result.
 */
package support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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

        /**
         * Neither field is ever reset, so one listener serves one request.
         */
        public boolean done() {
            return ok || error != null;
        }

        /** Waits for the answer; fails unless it is a success. */
        public void awaitOk() {
            StandIns.await(this::done, 10000);
            assertNull(message(error), error);
        }

        /** Waits for the answer; fails unless it is an error, else returns it. */
        public MilatroError awaitError() {
            StandIns.await(this::done, 10000);
            assertNotNull("succeeded", error);
            return error;
        }
    }

    public static final class Value<T> extends CallbackListener<T> {
        public volatile boolean ok;
        public volatile T value;
        public volatile MilatroError error;

        @Override
        public void onSuccess(T result) {
            // value is written before ok; both are volatile, so a poller that sees ok true also
            // sees the result.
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

        /** Waits for the answer; fails unless it is a success, else returns the value. */
        public T awaitValue() {
            StandIns.await(this::done, 10000);
            assertNull(message(error), error);
            return value;
        }

        /** Waits for the answer; fails unless it is an error, else returns it. */
        public MilatroError awaitError() {
            StandIns.await(this::done, 10000);
            assertNotNull("succeeded", error);
            return error;
        }
    }

    /**
     * Failure text for assertNull: null when there is no error, else the code and message joined
     * by a space, e.g. "1 Not in the room".
     */
    static String message(MilatroError error) {
        return error == null ? null : error.getCode() + " " + error.getMessage();
    }
}
