package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于 SharedPreferences 的 token 存储
 */
public final class TokenStorage {

    public static TokenStorage instance;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static Object lock = new Object();

    /**
     * 获取 TokenStorage 单例实例
     *
     * @param context 应用上下文
     * @return TokenStorage 单例
     */
    public static TokenStorage getInstance(Context context) {
        // The lock makes the first call set instance, prefs and editor together.
        synchronized (lock) {
            if (instance == null) {
                instance = new TokenStorage();
                // Only the first call's context is used.
                prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                editor = prefs.edit();
            }
            return instance;
        }
    }

    /**
     * 获取存储值
     *
     * @param key 键名
     * @return 值，不存在返回 null
     */
    public final String getValue(String key) {
        // Requires getInstance to have run first, because prefs is set there.
        return prefs.getString(key, null);
    }

    /**
     * 以 {"token", "status"} 的 JSON 形式保存到存储；JSON 构造失败时保存 null
     *
     * @param key 键名
     * @param token token 值
     * @param status status 值
     */
    public final void saveToken(String key, String token, String status) {
        // Stays null if building the JSON fails, so the key is then stored as null.
        String value = null;
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", status);
            value = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(key, value);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }
}
