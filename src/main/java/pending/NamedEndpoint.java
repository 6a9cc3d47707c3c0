package pending;

/**
 * 带标签的端点信息，toString 形如 tag[host:detail]
 */
public final class NamedEndpoint {

    public final String tag;
    public final String host;
    public final String detail;

    public NamedEndpoint(String tag, String host, String detail) {
        this.tag = tag;
        this.host = host;
        this.detail = detail;
    }

    @Override
    public final String toString() {
        // For example tag a, host h, detail d gives a[h:d]; null fields print as null.
        return tag + "[" + host + ":" + detail + "]";
    }
}
