/*
 * Reacts to a completed setLocalDescription or setRemoteDescription. On success it posts work to
 * the client scheduler. A local set reports the pending description to the media manager's
 * listener, and each side sets its own flag. When both flags are set and the status is 200 or
 * 1000, the ICE candidates queued for the call are applied. After a remote offer is applied, it
 * schedules answer creation with receive constraints matched to the call type. Failures and the
 * creation callbacks are ignored.
 */
package com.milatro.call;

import pending.ConstraintFactory;
import pending.CreateAnswerTask;
import pending.IdNamePair;
import pending.NameValue;
import pending.SdpCreateObserver;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SetSdpObserver implements SdpObserver {
    public MilatroCall call;
    /**
     * True when the applied description is local, and false when it is remote.
     */
    public boolean isLocal;
    /**
     * Only used on the remote path, where true triggers creation of an answer.
     */
    public boolean isOffer;

    public SetSdpObserver(boolean isLocal, boolean isOffer, MilatroCall call) {
        this.isLocal = isLocal;
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public final void onSetSuccess() {
        final MilatroClient client = call.client;
        // The work runs on the scheduler thread, and it reads call.peerSession at that moment
        // rather than when the description was set.
        client.scheduler.execute(new Runnable() {
            @Override
            public final void run() {
                final CallMediaManager mediaManager = call.peerSession;
                if (mediaManager == null) {
                    return;
                }

                if (isLocal) {
                    SessionDescription sdp = mediaManager.pendingSdp;
                    if (mediaManager.listener != null) {
                        SessionDescription.Type type = sdp.type;
                        // The type is mapped to a number that starts at 1 (offer), with PRANSWER
                        // giving 2 and ANSWER giving 3.
                        int typeNumber = 1;
                        if (type == SessionDescription.Type.OFFER) {
                            typeNumber = 1;
                        } else if (type == SessionDescription.Type.PRANSWER) {
                            typeNumber = 2;
                        } else if (type == SessionDescription.Type.ANSWER) {
                            typeNumber = 3;
                        }

                        mediaManager.listener.onLocalSdp(new IdNamePair(typeNumber, sdp.description));
                    }

                    // A local success sets localDescriptionSet and a remote success sets
                    // remoteDescriptionSet. Whichever finishes second sees both flags and drains the
                    // queue, but only at status 200 or 1000.
                    call.localDescriptionSet = true;
                    // Apply the ICE candidates queued for this call once both descriptions are set
                    if (call.remoteDescriptionSet && (call.getCallStatus() == 200
                            || call.getCallStatus() == 1000)) {
                        String key = call.getCallId() + call.peerDeviceId;
                        // Queued entries are keyed by call id plus peerDeviceId. If there is no
                        // queue, nothing is applied.
                        LinkedBlockingQueue<NameValue> queue = client.queuedMessages.get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                // Each queued value is parsed as JSON and handed to
                                // addIceCandidate. A malformed entry is printed and skipped, and
                                // the loop continues until the queue is empty.
                                NameValue item = queue.poll();
                                try {
                                    JSONObject message = new JSONObject(item.value);
                                    mediaManager.addIceCandidate(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    call.remoteDescriptionSet = true;
                    if (call.localDescriptionSet && (call.getCallStatus() == 200
                            || call.getCallStatus() == 1000)) {
                        // This uses the same key and drain as the local branch, so candidates are
                        // applied by whichever side completes second.
                        String key = call.getCallId() + call.peerDeviceId;
                        LinkedBlockingQueue<NameValue> queue = client.queuedMessages.get(key);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                NameValue item = queue.poll();
                                try {
                                    JSONObject message = new JSONObject(item.value);
                                    mediaManager.addIceCandidate(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // An answer is created only after a remote offer, not after a provisional or final
                // answer. The work is posted to CallMediaManager's executor, and
                // SdpCreateObserver(false, call) receives the result.
                if (!isLocal && isOffer) {
                    MediaConstraints constraints = new MediaConstraints();
                    ConstraintFactory.addConstraint("OfferToReceiveAudio", "true", constraints.mandatory);
                    if (call.isVideoCall()) {
                        ConstraintFactory.addConstraint("OfferToReceiveVideo", "true", constraints.mandatory);
                    } else {
                        ConstraintFactory.addConstraint("OfferToReceiveVideo", "false", constraints.mandatory);
                    }

                    CallMediaManager.executor.execute(new CreateAnswerTask(mediaManager, new SdpCreateObserver(false, call), constraints));
                }
            }
        });
    }

    /**
     * Nothing is done on failure, so the description flag stays unset and any queued candidates
     * stay in the queue.
     */
    @Override
    public final void onSetFailure(String s) {
    }

    /**
     * Descriptions are created through SdpCreateObserver, so these creation callbacks do nothing
     * here.
     */
    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public final void onCreateFailure(String s) {
    }
}
