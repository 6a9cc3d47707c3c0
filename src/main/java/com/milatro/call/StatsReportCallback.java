/*
 * Turns a WebRTC stats report for a CallStatsTask into a MilatroCallStats stamped with the current
 * time, and hands it to the task's listener. Entries are chosen by the prefix of their id: inbound
 * audio stream entries fill the call counters and inbound video stream entries fill the video
 * counters.
 */
package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Callback dùng để lấy thông tin về cuộc gọi hiện tại
 */
public final class StatsReportCallback implements RTCStatsCollectorCallback {

    public final CallStatsTask task;

    public StatsReportCallback(CallStatsTask task) {
        this.task = task;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        // A report with no map ends here, so the listener gets nothing for that request.
        if (report.getStatsMap() == null) {
            return;
        }
        MilatroCall2.MilatroCallStats callStats = new MilatroCall2.MilatroCallStats();
        callStats.timeStamp = System.currentTimeMillis();
        // If several entries share a prefix, the last one iterated overwrites the earlier ones.
        // With no matching entry, those fields keep whatever a new MilatroCallStats starts with.
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                // The BigInteger and Long counters are narrowed to int with intValue, which keeps
                // only their low 32 bits.
                callStats.callBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                callStats.callPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                callStats.callPacketsLost = (int) entry.getValue().getMembers().get("packetsLost");
            }
            if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                callStats.videoBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                callStats.videoPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                callStats.videoPacketsLost = (int) entry.getValue().getMembers().get("packetsLost");
            }
        }
        task.listener.onCallStats(callStats);
    }
}
