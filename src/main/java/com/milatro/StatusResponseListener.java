/*
 * Turns the JSON reply of the live-chat ticket request into a StatusListener call: "r" 0 means
 * onSuccess, and any other code becomes a MilatroError carrying "msg", or an empty message when
 * "msg" is absent. A null listener is tolerated, and a reply without "r" is only printed.
 */
package com.milatro;

import com.android.volley.Response.Listener;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseListener implements Listener<JSONObject> {
   public final StatusListener listener;

   public StatusResponseListener(StatusListener listener) {
      this.listener = listener;
   }

   public final void onResponse(JSONObject response) {
      try {
         int error = response.getInt("r");
         if (error == 0) {
            if (this.listener != null) {
               this.listener.onSuccess();
            }
         } else if (this.listener != null) {
            String msg = response.optString("msg", "");
            this.listener.onError(new MilatroError(error, msg));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
