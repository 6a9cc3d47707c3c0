/*
 * Swallows every error from a call trace request; nothing is logged or retried.
 */
package app.media;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

public final class CallTraceErrorListener implements ErrorListener {

	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
