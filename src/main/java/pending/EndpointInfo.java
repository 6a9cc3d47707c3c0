package pending;

/**
 * 端点信息，toString 以冒号连接各字段
 */
public final class EndpointInfo {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public EndpointInfo(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public final String toString() {
        // For example sdpMid a, m-line index 0 and candidate c give a:0:c; null fields print as null.
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
