package com.milatro;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

/**
 * Discards network errors; the access-token callback hears only server replies.
 */
public final class AccessTokenErrorListener implements ErrorListener {
   public final void onErrorResponse(VolleyError error) {
   }
}
