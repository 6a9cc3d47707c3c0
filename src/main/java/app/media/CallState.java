package app.media;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 共享的静态状态
 */
public final class CallState {

    /** 当前秒数减去固定偏移 */
    public static int requestCounter = (int) (System.currentTimeMillis() / 1000) - 1394583259;

    /**
     * Static and mutable, so a change is seen by every user of CallState.
     */
    public static int timeoutMs = 45000;

    /**
     * Two distinct objects, so holding one never blocks code synchronized on the other.
     */
    public static final Object lock = new Object();
    public static final Object sendLock = new Object();

    /** 整数键到监听器的映射 */
    public static ConcurrentHashMap<Integer, StatusListener> listeners = new ConcurrentHashMap<>();

    /** A new request id; the listener, if any, waits for the reply under it. */
    public static int register(StatusListener listener) {
        int requestId;
        synchronized (lock) {
            requestId = ++requestCounter;
        }
        if (listener != null) {
            listeners.put(requestId, listener);
        }
        return requestId;
    }

    /** 整数键到 MilatroObject 的映射 */
    public static ConcurrentHashMap<Integer, MilatroObject> objects = new ConcurrentHashMap<>();
}
