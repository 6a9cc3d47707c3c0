package callbacks;

import signaling.SignalingRequest;

/**
 * 向信令请求写入一个整数值和一个字符串值
 */
public final class ParamSetter {

    /**
     * @param requestId 写入 idKey 的整数值
     * @param request   信令请求对象
     * @param idKey     第一个参数名
     * @param key       第二个参数名
     * @param value     写入 key 的字符串值
     */
    public static void fillParams(int requestId, SignalingRequest request, String idKey, String key, String value) {
        request.put(idKey, requestId);
        request.put(key, value);
    }
}
