package pending;

/**
 * 带标签的端点信息，toString 形如 uri[username:password]
 */
public final class NamedEndpoint {

    public final String uri;
    public final String username;
    public final String password;

    public NamedEndpoint(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    @Override
    public final String toString() {
        // For example uri u, username n and password p give u[n:p]; null fields print as null.
        return uri + "[" + username + ":" + password + "]";
    }
}
