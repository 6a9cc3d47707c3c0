/*
 * Volley success callback for the live-chat token request that getLiveChatToken in MilatroClient
 * sends.
 */
package com.milatro;

import com.android.volley.Response.Listener;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply with "r" 0 passes access_token to the listener; any other code becomes a MilatroError
 * carrying "msg".
 */
public final class AccessTokenResponseListener implements Listener<JSONObject> {
   public final CallbackListener<String> listener;

   public AccessTokenResponseListener(CallbackListener<String> listener) {
      this.listener = listener;
   }

   public final void onResponse(JSONObject response) {
      try {
         int error = response.getInt("r");
         if (error == 0) {
            String accessToken = response.getString("access_token");
            this.listener.onSuccess(accessToken);
         } else {
            String msg = response.getString("msg");
            this.listener.onError(new MilatroError(error, msg));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
}
