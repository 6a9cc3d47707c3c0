package com.milatro;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * Reports a network error or timeout to the ticket listener (which may be null) as error -1.
 */
public final class TicketErrorListener implements ErrorListener {
   public final StatusListener listener;

   public TicketErrorListener(StatusListener listener) {
      this.listener = listener;
   }

   public final void onErrorResponse(VolleyError error) {
      if (this.listener != null) {
         this.listener.onError(new MilatroError(-1, error.toString()));
      }
   }
}
