package com.milatro;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

/**
 * Ignores every network error, so the request's callback is never told of one.
 */
public final class SilentErrorListener implements ErrorListener {
   public final void onErrorResponse(VolleyError error) {
   }
}
