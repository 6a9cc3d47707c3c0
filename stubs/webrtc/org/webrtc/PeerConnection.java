// Stand-in for the WebRTC library (org.webrtc), which cannot run on a host JVM here: no media flows, nothing renders.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection that negotiates but carries no media.
 * <ul>
 * <li>createOffer/createAnswer write an SDP (CRLF lines) from the streams added: one m= section per
 * kind, mids "audio" and "video" listed in a=group:BUNDLE, a direction, and "a=msid:stream track"
 * per local track sent. An offer has a section for a kind with a local track, with
 * OfferToReceiveAudio/Video "true", or negotiated before; an answer mirrors the remote offer's
 * sections. IceRestart "true" (or a remote offer with a new ufrag) renews the ICE ufrag.</li>
 * <li>setLocalDescription gathers host candidates for a new ufrag (UDP, plus TCP unless disabled).</li>
 * <li>ICE connects once both descriptions are set and a remote candidate is known (added after the
 * remote description, or an a=candidate line in it): CHECKING, CONNECTED, then the remote streams.
 * Those are the tracks the remote SDP sends (sections sendrecv/sendonly): their a=msid (or
 * "a=ssrc:n msid:stream track") ids, else a track named by the mid in stream "default". A later
 * remote description adds and removes streams and tracks to match.</li>
 * <li>getStats reports inbound RTP counters for the remote tracks, growing while connected.</li>
 * </ul>
 * Every callback runs on the factory's background thread; none runs after dispose.
 */
public class PeerConnection {
    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    private static final Random random = new Random();

    final RTCConfiguration configuration;
    final Observer observer;
    final List<MediaStream> localStreams = new ArrayList<>();
    final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    final long sessionId = random.nextLong() & Long.MAX_VALUE;
    int sessionVersion;
    SessionDescription localDescription;
    SessionDescription remoteDescription;
    String iceUfrag;
    String icePwd;
    String gatheredUfrag;
    String remoteUfrag;
    int remoteCandidates;
    boolean connected;
    long connectedAt;
    long stoppedAt;
    volatile boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (!localStreams.contains(stream)) {
            localStreams.add(stream);
        }
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (iceUfrag == null || "true".equals(constraints.get("IceRestart"))) {
            renewUfrag();
        }
        List<Section> sections = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            boolean send = hasLocalTrack(kind);
            String receive = constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (send || "true".equals(receive) || negotiated(localDescription, kind) || negotiated(remoteDescription, kind)) {
                sections.add(localSection(kind, kind, send, !"false".equals(receive)));
            }
        }
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(sections));
        deliver(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            deliver(() -> sdpObserver.onCreateFailure("CreateAnswer needs a remote offer."));
            return;
        }
        if (iceUfrag == null) {
            renewUfrag();
        }
        List<Section> sections = new ArrayList<>();
        for (Section remote : parse(remoteDescription.description)) {
            if (remote.kind.equals("audio") || remote.kind.equals("video")) {
                boolean remoteReceives = remote.direction.equals("sendrecv") || remote.direction.equals("recvonly");
                sections.add(localSection(remote.kind, remote.mid, remoteReceives && hasLocalTrack(remote.kind), remote.sends()));
            }
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write(sections));
        deliver(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        // Nothing is checked for validity, so onSetSuccess is always queued, here and in
        // setRemoteDescription, whereas the library rejects a malformed or out-of-order
        // description through onSetFailure.
        localDescription = sdp;
        deliver(sdpObserver::onSetSuccess);
        String ufrag = attribute(sdp.description, "a=ice-ufrag:");
        List<Section> sections = parse(sdp.description);
        if (ufrag != null && !ufrag.equals(gatheredUfrag) && !sections.isEmpty()) {
            gatheredUfrag = ufrag;
            gather(sections.get(0).mid, ufrag);
        }
        update();
    }

    public synchronized void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        String ufrag = attribute(sdp.description, "a=ice-ufrag:");
        if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null && !remoteUfrag.equals(ufrag)) {
            // The remote side restarts ICE, so the answer brings new credentials and candidates.
            iceUfrag = null;
        }
        remoteUfrag = ufrag;
        remoteDescription = sdp;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("a=candidate:")) {
                remoteCandidates++;
            }
        }
        deliver(sdpObserver::onSetSuccess);
        update();
    }

    /** A candidate is dropped (false) until the remote description is set. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || disposed) {
            return false;
        }
        remoteCandidates++;
        update();
        return true;
    }

    public synchronized void getStats(final RTCStatsCollectorCallback callback) {
        final Map<String, RTCStats> stats = new LinkedHashMap<>();
        // The report holds only inbound RTP entries with three members each, whereas the library's
        // also has transport, candidate-pair and codec entries. The counts come from the clock:
        // one 80-byte audio packet per 20 ms and one 1000-byte video packet per 33 ms. So after
        // 1000 ms connected, an audio track shows 50 packets and 4000 bytes, and a video track 30
        // and 30000.
        if (connected) {
            long elapsed = (disposed ? stoppedAt : System.currentTimeMillis()) - connectedAt;
            for (MediaStream stream : remoteStreams.values()) {
                for (AudioTrack track : stream.audioTracks) {
                    inbound(stats, "RTCInboundRTPAudioStream_", track.id, elapsed / 20, 80);
                }
                for (VideoTrack track : stream.videoTracks) {
                    inbound(stats, "RTCInboundRTPVideoStream_", track.id, elapsed / 33, 1000);
                }
            }
        }
        final RTCStatsReport report = new RTCStatsReport(stats);
        deliver(() -> callback.onStatsDelivered(report));
    }

    /** Inbound RTP counters of one remote track: packets as Long, bytes as BigInteger, none lost. */
    private static void inbound(Map<String, RTCStats> stats, String prefix, String trackId, long packets, int packetSize) {
        String id = prefix + (trackId.hashCode() & Integer.MAX_VALUE);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("bytesReceived", BigInteger.valueOf(packets * packetSize));
        members.put("packetsReceived", Long.valueOf(packets));
        members.put("packetsLost", Integer.valueOf(0));
        stats.put(id, new RTCStats(members));
    }

    /** Stops the counters and every callback still to come. */
    public synchronized void dispose() {
        if (!disposed) {
            disposed = true;
            stoppedAt = System.currentTimeMillis();
        }
    }

    private void deliver(final Runnable callback) {
        PeerConnectionFactory.signalingThread.execute(() -> {
            if (!disposed) {
                callback.run();
            }
        });
    }

    private void renewUfrag() {
        iceUfrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        icePwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private void gather(String mid, String ufrag) {
        // Only loopback host candidates appear: a UDP one on the next port of a counter that all
        // connections share, starting at 50000, and, unless TCP is disabled, an active TCP one on
        // port 9. The library gathers on every network interface instead.
        final IceCandidate udp = new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + nextPort.getAndIncrement() + " typ host generation 0 ufrag " + ufrag);
        deliver(() -> observer.onIceCandidate(udp));
        if (configuration.tcpCandidatePolicy != TcpCandidatePolicy.DISABLED) {
            final IceCandidate tcp = new IceCandidate(mid, 0, "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + ufrag);
            deliver(() -> observer.onIceCandidate(tcp));
        }
    }

    private void update() {
        if (disposed || localDescription == null || remoteDescription == null) {
            return;
        }
        // Connection is assumed once any remote candidate is known. No connectivity check runs, so
        // CONNECTED always follows CHECKING, and FAILED or DISCONNECTED never come, unlike the
        // library.
        if (!connected) {
            if (remoteCandidates == 0) {
                return;
            }
            connected = true;
            connectedAt = System.currentTimeMillis();
            deliver(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
            deliver(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        }
        syncRemoteStreams();
    }

    /** Makes the remote streams match the tracks the remote description sends, telling the observer. */
    private void syncRemoteStreams() {
        Map<String, Map<String, String>> named = new LinkedHashMap<>();
        for (Section section : parse(remoteDescription.description)) {
            if ((section.kind.equals("audio") || section.kind.equals("video")) && section.sends()) {
                if (section.tracks.isEmpty()) {
                    section.tracks.put(section.mid, "default");
                }
                for (Map.Entry<String, String> track : section.tracks.entrySet()) {
                    named.computeIfAbsent(track.getValue(), id -> new LinkedHashMap<>()).put(track.getKey(), section.kind);
                }
            }
        }
        for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
            final MediaStream stream = it.next();
            if (!named.containsKey(stream.id)) {
                it.remove();
                deliver(() -> observer.onRemoveStream(stream));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : named.entrySet()) {
            final Map<String, String> tracks = entry.getValue();
            MediaStream known = remoteStreams.get(entry.getKey());
            final MediaStream stream = known != null ? known : new MediaStream(entry.getKey());
            remoteStreams.put(stream.id, stream);
            stream.audioTracks.removeIf(track -> !"audio".equals(tracks.get(track.id)));
            stream.videoTracks.removeIf(track -> !"video".equals(tracks.get(track.id)));
            int added = 0;
            for (Map.Entry<String, String> track : tracks.entrySet()) {
                if (track.getValue().equals("audio") && !hasTrack(stream.audioTracks, track.getKey())) {
                    stream.addTrack(new AudioTrack(track.getKey()));
                    added++;
                } else if (track.getValue().equals("video") && !hasTrack(stream.videoTracks, track.getKey())) {
                    stream.addTrack(new VideoTrack(track.getKey()));
                    added++;
                }
            }
            if (known == null) {
                deliver(() -> observer.onAddStream(stream));
            }
            for (int i = 0; i < added; i++) {
                deliver(() -> observer.onAddTrack(new RtpReceiver(), new MediaStream[] {stream}));
            }
        }
    }

    private static boolean hasTrack(List<?> tracks, String id) {
        for (Object track : tracks) {
            if (id.equals(track instanceof AudioTrack ? ((AudioTrack) track).id : ((VideoTrack) track).id)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean negotiated(SessionDescription sdp, String kind) {
        if (sdp != null) {
            for (Section section : parse(sdp.description)) {
                if (section.kind.equals(kind)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Section localSection(String kind, String mid, boolean send, boolean receive) {
        Section section = new Section(kind);
        section.mid = mid;
        section.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        if (send) {
            for (MediaStream stream : localStreams) {
                if (kind.equals("audio")) {
                    for (AudioTrack track : stream.audioTracks) {
                        section.tracks.put(track.id, stream.id);
                    }
                } else {
                    for (VideoTrack track : stream.videoTracks) {
                        section.tracks.put(track.id, stream.id);
                    }
                }
            }
        }
        return section;
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        // The SDP has one codec per kind and no DTLS fingerprint, ssrc or candidate lines, unlike
        // the library's.
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append("\r\n");
        }
        Set<String> streamIds = new LinkedHashSet<>();
        for (Section section : sections) {
            streamIds.addAll(section.tracks.values());
        }
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sdp.append(' ').append(streamId);
        }
        sdp.append("\r\n");
        for (Section section : sections) {
            String payload = section.kind.equals("audio") ? "111" : "96";
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=mid:").append(section.mid).append("\r\n")
                    .append("a=").append(section.direction).append("\r\n")
                    .append("a=rtcp-mux\r\n")
                    .append("a=rtpmap:").append(payload).append(section.kind.equals("audio") ? " opus/48000/2" : " VP8/90000").append("\r\n");
            for (Map.Entry<String, String> track : section.tracks.entrySet()) {
                sdp.append("a=msid:").append(track.getValue()).append(' ').append(track.getKey()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                section = new Section(line.substring(2).split(" ")[0]);
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:") || line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] ids = line.substring(line.indexOf("msid:") + 5).trim().split(" ");
                if (ids.length > 1) {
                    section.tracks.put(ids[1], ids[0]);
                }
            }
        }
        return sections;
    }

    /** One m= section: its kind, mid, direction and tracks (track id to stream id). */
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        final Map<String, String> tracks = new LinkedHashMap<>();

        Section(String kind) {
            this.kind = kind;
            this.mid = kind;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }
    }

    /**
     * These policy enums hold only some of the library's constants; the library also has
     * MAXBUNDLE, NEGOTIATE, GATHER_ONCE and ENABLED.
     */
    public enum BundlePolicy {
        BALANCED,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /** A type only here: no gathering-state event is sent. */
    public enum IceGatheringState {
    }

    /** A type only here: no signaling-state event is sent. */
    public enum SignalingState {
    }

    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;

        /**
         * The ICE servers are ignored, so no server-reflexive or relay candidates are made,
         * whereas the library uses them while gathering.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /** The connection's events, on the background thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        /**
         * This is never called here, so adding or removing a stream doesn't prompt a new offer as
         * it does in the library.
         */
        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }
}
