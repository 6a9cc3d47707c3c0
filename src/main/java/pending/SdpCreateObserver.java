/*
 * Receives a newly created SDP and passes the next step to the call client's scheduler, which
 * stores it on the call's peer session and sets it as the local description. That step's result
 * goes to a SetSdpObserver built with true and this observer's flag.
 */
package pending;

import com.milatro.call.CallMediaManager;
import com.milatro.call.SetSdpObserver;
import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SDP 创建回调，成功后在执行器上设置本地描述
 */
public final class SdpCreateObserver implements SdpObserver {

    public boolean isOffer;
    public MilatroCall call;

    /**
     * @param isOffer  传给 SetSdpObserver 的标志
     * @param call     MilatroCall 实例
     */
    public SdpCreateObserver(boolean isOffer, MilatroCall call) {
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public final void onCreateSuccess(final SessionDescription sdp) {
        this.call.client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                // The session is read on the scheduler thread when the task runs; if the call has
                // no peer session by then, the SDP is dropped.
                CallMediaManager session = call.peerSession;
                if (session != null) {
                    // The SDP is kept on the session before setLocalDescription starts.
                    session.pendingSdp = sdp;
                    // isOffer is passed through unchanged from this observer.
                    session.peerConnection.setLocalDescription(new SetSdpObserver(true, isOffer, call), sdp);
                }
            }
        });
    }

    @Override
    public final void onSetSuccess() {}

    @Override
    public final void onCreateFailure(String s) {}

    @Override
    public final void onSetFailure(String s) {}
}
