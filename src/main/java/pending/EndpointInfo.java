package pending;

/**
 * 端点信息，toString 以冒号连接各字段
 */
public final class EndpointInfo {

    public final String host;
    public final int port;
    public final String region;

    public EndpointInfo(String host, int port, String region) {
        this.host = host;
        this.port = port;
        this.region = region;
    }

    @Override
    public final String toString() {
        // For example host h, port 5000, region r gives h:5000:r; null fields print as null.
        return host + ":" + port + ":" + region;
    }
}
