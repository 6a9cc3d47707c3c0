/*
 * Sends a JSON object to a given URL as a Volley POST and passes the parsed JSON reply, or the
 * error, to the given listeners.
 */
package app.media;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public final class CallTraceRequest extends JsonObjectRequest {

	public CallTraceRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener, ErrorListener errorListener) {

		super(Method.POST, url, jsonRequest, listener, errorListener);
	}
}
