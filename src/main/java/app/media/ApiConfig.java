package app.media;

/**
 * API 基础 URL 管理（单例）
 */
public final class ApiConfig {

    /** 主 API 地址 */
    public String apiUrl;
    /** 备用 API 地址 */
    public String fallbackUrl;

    public static ApiConfig instance;

    /**
     * Every new instance starts with these defaults; the public fields can be overwritten later.
     */
    public ApiConfig() {
        this.apiUrl = "https://api.milatro.com";
        this.fallbackUrl = "https://api.stringeex.com";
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
