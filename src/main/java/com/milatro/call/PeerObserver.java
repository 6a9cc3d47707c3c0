/*
 * Receives WebRTC peer connection events for a MilatroCall and passes three of them to the peer
 * session's listener: ICE connection changes, new ICE candidates and added streams. Each one is
 * handed to the client's scheduler rather than handled on the callback thread. The session and its
 * listener are checked only when that task runs, so an event that arrives after they are cleared
 * is dropped. All other callbacks are left empty.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.call.CallMediaManager.ProgressCallback.IceState;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import pending.EndpointInfo;
import pending.NameValue;

public final class PeerObserver implements PeerConnection.Observer {

    /**
     * The field is not final, and the queued tasks read it when they run, so they use whichever
     * call is set at that moment.
     */
    public MilatroCall call;

    public PeerObserver(MilatroCall call) {
        this.call = call;
    }

    /**
     * Signaling changes are ignored, as are the other empty callbacks below.
     */
    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState connectionState) {
        // The client is captured now, while the inner task reads call and its peer session only
        // when the scheduler runs it.
        final MilatroClient client = call.client;
        client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (call.peerSession != null && call.peerSession.listener != null) {
                    // Maps the WebRTC state one to one onto IceState. Any value not matched below
                    // stays NEW.
                    IceState iceState = IceState.NEW;
                    if (connectionState == PeerConnection.IceConnectionState.NEW) {
                        iceState = IceState.NEW;
                    } else if (connectionState == PeerConnection.IceConnectionState.CHECKING) {
                        iceState = IceState.CHECKING;
                    } else if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                        iceState = IceState.CONNECTED;
                    } else if (connectionState == PeerConnection.IceConnectionState.COMPLETED) {
                        iceState = IceState.COMPLETED;
                    } else if (connectionState == PeerConnection.IceConnectionState.FAILED) {
                        iceState = IceState.FAILED;
                    } else if (connectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        iceState = IceState.DISCONNECTED;
                    } else if (connectionState == PeerConnection.IceConnectionState.CLOSED) {
                        iceState = IceState.CLOSED;
                    }
                    // Messages are queued under the call ID joined with peerDeviceId. Once
                    // connected, that queue is cleared and the session is marked iceConnected.
                    if (connectionState == PeerConnection.IceConnectionState.CONNECTED) {
                        // iceConnected is set before the listener is told, so a listener that
                        // checks it during onIceState already sees true.
                        call.peerSession.iceConnected = true;
                        // The key is the plain concatenation of the call ID and peerDeviceId.
                        // Other code must build it the same way for the lookup to find the queue.
                        String key = call.getCallId() + call.peerDeviceId;
                        LinkedBlockingQueue<NameValue> messageQueue = client.queuedMessages.get(key);
                        // A missing queue is skipped, so a connection with nothing queued does not
                        // throw.
                        if (messageQueue != null) {
                            messageQueue.clear();
                        }
                    }
                    // The listener is told on every change, including DISCONNECTED, FAILED and
                    // CLOSED, not only on success.
                    call.peerSession.listener.onIceState(iceState);
                }
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        // The candidate's sdpMid, line index and sdp text are copied into an EndpointInfo for the
        // listener.
        call.client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (call.peerSession != null && call.peerSession.listener != null) {
                    call.peerSession.listener.onIceCandidate(new EndpointInfo(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp));
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        // The stream object itself is passed on unchanged, later on the scheduler's thread.
        call.client.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                if (call.peerSession != null && call.peerSession.listener != null) {
                    call.peerSession.listener.onAddStream(mediaStream);
                }
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }
}
