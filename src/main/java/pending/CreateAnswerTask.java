/*
 * Runnable that asks the owner's peer connection to create an SDP answer; the result arrives later
 * through the observer, not from run.
 */
package pending;

import com.milatro.call.CallMediaManager;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

/**
 * 在 PeerConnection 上调用 createAnswer 的任务
 */
public final class CreateAnswerTask implements Runnable {

    public final CallMediaManager owner;
    public final SdpObserver observer;
    public final MediaConstraints constraints;

    public CreateAnswerTask(CallMediaManager owner, SdpObserver observer, MediaConstraints constraints) {
        this.owner = owner;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public final void run() {
        // The peer connection is read only when the task runs, so it must be set by then.
        owner.peerConnection.createAnswer(observer, constraints);
    }
}
