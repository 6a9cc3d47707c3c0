package callbacks;

import signaling.SignalingRequest;

/**
 * 向信令请求写入一个整数值和一个字符串值
 */
public final class ParamSetter {

    /**
     * @param flag    写入 key1 的整数值
     * @param request 信令请求对象
     * @param key1    第一个参数名
     * @param key2    第二个参数名
     * @param value   写入 key2 的字符串值
     */
    public static void fillParams(int flag, SignalingRequest request, String key1, String key2, String value) {
        // The int is boxed to an Integer before storing under key1.
        request.put(key1, Integer.valueOf(flag));
        // The cast to Object selects the Object overload of put for the string.
        request.put(key2, (Object) value);
    }
}
