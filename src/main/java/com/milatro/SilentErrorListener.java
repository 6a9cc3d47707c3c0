/*
 * Volley error callback that getChatProfile in MilatroClient pairs with
 * ChatProfileResponseListener. The callback must be non-null, because onErrorResponse calls it
 * without a check.
 */
package com.milatro;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.listeners.CallbackListener;

/**
 * Reports a network error or timeout to the chat-profile callback as error -1.
 */
public final class SilentErrorListener implements ErrorListener {
   public final CallbackListener<ChatProfile> listener;

   public SilentErrorListener(CallbackListener<ChatProfile> listener) {
      this.listener = listener;
   }

   public final void onErrorResponse(VolleyError error) {
      this.listener.onError(new MilatroError(-1, error.toString()));
   }
}
