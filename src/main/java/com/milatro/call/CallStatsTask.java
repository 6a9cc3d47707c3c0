package com.milatro.call;

/**
 * Task lấy thông tin về CallStats
 */
public final class CallStatsTask implements Runnable {

    public final MilatroCall2 call;
    public final MilatroCall2.CallStatsListener listener;

    public CallStatsTask(MilatroCall2 call, MilatroCall2.CallStatsListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Stats come from the remote video track's connection. Without it, the listener is never
        // called for this request.
        if (call.remoteVideoTrack != null && call.remoteVideoTrack.peerConnection != null) {
            call.remoteVideoTrack.peerConnection.getStats(new StatsReportCallback(this));
        }
    }
}
