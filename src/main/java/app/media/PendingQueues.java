/*
 * Holds one shared, thread-safe map from a string key to a queue of pending signaling requests.
 */
package app.media;

import signaling.SignalingRequest;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按字符串键存储的信令请求队列
 */
public final class PendingQueues {

    public static ConcurrentHashMap<String, Queue<SignalingRequest>> pendingQueues =
            new ConcurrentHashMap<>();
}
