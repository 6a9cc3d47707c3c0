/*
 * Generic result callback for data requests; Conversation and ChatRequest keep it in
 * client.callbacksByRequestId under the request id, and only onSuccess must be implemented.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Receives the result of a request that returns data. An abstract class, so callbacks that only
 * care about success need not override onError.
 */
public abstract class CallbackListener<T> {
   public abstract void onSuccess(T result);

   public void onError(MilatroError error) {
   }
}
