/*
 * Accepts the JSON reply to a call trace request and ignores it.
 */
package app.media;

import com.android.volley.Response;

import org.json.JSONObject;

public final class CallTraceSuccessListener implements Response.Listener<JSONObject> {

	@Override
	public void onResponse(JSONObject response) {
	}
}
