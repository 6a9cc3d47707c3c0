package com.milatro;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

/**
 * Discards network errors; the ticket listener is never told of them.
 */
public final class TicketErrorListener implements ErrorListener {
   public final void onErrorResponse(VolleyError error) {
   }
}
