/*
 * Holds one signaling frame as a short type code, raw UTF-8 body bytes with a count of valid
 * bytes, and a JSONObject. Outgoing frames fill json through put. Incoming ones set body and
 * length and must call parse before any getter, because every getter reads only json. The get
 * methods throw JSONException on a missing or mistyped key, while the opt-style ones fall back to
 * a default.
 */
package signaling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One signaling frame: its int16 type, its UTF-8 JSON body as bytes, and the parsed JSON. A
 * request to send is filled with put; a received one is read after parse.
 */
public class SignalingRequest {

    /** The two header bytes that start every frame; the reader skips them. */
    public static final byte[] header = new byte[]{0, 0};

    public short type;
    public byte[] body;
    /**
     * Only the first length bytes of body are decoded. For example, a 100-byte buffer with length
     * 40 yields a 40-byte JSON string.
     */
    public int length;
    /**
     * Starts as an empty object, so a request that is never filled or parsed makes getters throw
     * or return their defaults.
     */
    public JSONObject json = new JSONObject();

    public SignalingRequest(RequestType requestType) {
        // Uses the code carried by the RequestType as the frame's type.
        this(requestType.code);
    }

    public SignalingRequest(short type) {
        this.type = type;
    }

    /** Puts one value; a null value removes the key. */
    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Decodes the body into json. Parsing twice, or an empty body, leaves json as it is. */
    public void parse() {
        if (body == null || length <= 0) {
            return;
        }
        try {
            // Malformed JSON keeps the previous json, which is still empty for a received request,
            // so the handlers' later getters throw JSONException.
            json = new JSONObject(new String(body, 0, length, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public int getIntValue(String key) {
        // Returns 0 when the key is absent or not a number, instead of throwing.
        return json.optInt(key);
    }

    public long getLong(String key) throws JSONException {
        return json.getLong(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }

    /**
     * Behaves the same as optString(key, defaultValue).
     */
    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public String optString(String key) {
        // Returns "" when the key is absent.
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public Object get(String key) throws JSONException {
        return json.get(key);
    }

    /** Null when the key is absent or not an array: every caller checks for null. */
    public JSONArray getJSONArray(String key) {
        return json.optJSONArray(key);
    }

    /** Null when the key is absent or not an object: every caller checks for null. */
    public JSONObject getJSONObject(String key) {
        return json.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return json.optJSONArray(key);
    }
}
