/*
 * Wraps an error code and message in an error object and passes it to the listener's onError.
 */
package callbacks;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * 以错误码和消息通知监听器出错
 */
public final class ErrorNotifier {

    public static void notifyError(int code, String message, StatusListener listener) {
        MilatroError error = new MilatroError(code, message);
        listener.onError(error);
    }
}
