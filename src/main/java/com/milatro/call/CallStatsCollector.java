/*
 * Reads inbound audio and video counters from a call's peer connection and passes them to a
 * listener as MilatroCallStats. Each run asks for a report, and the callback fills the fields,
 * adds a timestamp and reports once per run.
 */
package com.milatro.call;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class CallStatsCollector implements Runnable {
    public final CallMediaManager callMediaManager;
    public final MilatroCall.CallStatsListener listener;

    public CallStatsCollector(CallMediaManager callMediaManager, MilatroCall.CallStatsListener listener) {
        this.callMediaManager = callMediaManager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Requires a live peerConnection. The report arrives later on the library's callback, not
        // within run.
        callMediaManager.peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public final void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
                stats.timeStamp = System.currentTimeMillis();
                for (Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
                    if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                        // The members are read as BigInteger, Long and Integer, and the first two
                        // are narrowed with intValue. If several entries match a prefix, the one
                        // iterated last wins.
                        stats.callBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                        stats.callPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                        stats.callPacketsLost = (Integer) entry.getValue().getMembers().get("packetsLost");
                    }
                    if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                        stats.videoBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                        stats.videoPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                        stats.videoPacketsLost = (Integer) entry.getValue().getMembers().get("packetsLost");
                    }
                }
                // This is called even when no entry matched, in which case those fields keep their
                // default values.
                listener.onCallStats(stats);
            }
        });
    }
}
