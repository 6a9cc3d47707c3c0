package app.media;

/**
 * API 基础 URL 管理（单例）
 */
public final class ApiConfig {

    /** 主 API 地址 */
    public String apiUrl;
    /** MilatroX 接口地址（聊天资料、在线聊天 token、工单） */
    public String milatroXBaseUrl;

    public static ApiConfig instance;

    /**
     * Every new instance starts with these defaults; the public fields can be overwritten later.
     */
    public ApiConfig() {
        this.apiUrl = "https://api.milatro.com";
        this.milatroXBaseUrl = "https://api.stringeex.com";
    }

    /** 获取单例实例 */
    public static ApiConfig getInstance() {
        // Created on the first call only; later calls return the same object.
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }
}
