/*
 * Handles a call signaling status from the server. handle only queues a task on the client's
 * scheduler. The task reads callId and a numeric code, maps the code to a signaling state and a
 * reason string, and applies them to the call stored under that callId in client.call2sByCallId.
 * The call's listener hears every change, provisional ones included, with -1 and an empty string
 * as the last two arguments. On a 200 with subscribeOnAnswer set, remote tracks in the call's room
 * that are not yet subscribed get a VideoTrackListener and a subscription. Codes of 400 and above
 * release the call.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.VideoTrackListener;

import java.util.List;

import org.json.JSONException;

import signaling.SignalingRequest;

/**
 * Maps a SIP-style status code to a signaling state on the matching MilatroCall2, notifies its
 * listener, and on answer subscribes to pending room tracks.
 */
public final class CallSignalingResponse extends MessageHandler {
    @Override
    public final void handle(MilatroClient client, SignalingRequest request) {
        // Parsing and call updates run on the scheduler, not on the thread that delivered the
        // request.
        client.scheduler.execute(new CallSignalingTask(request, client));
    }

    private static final class CallSignalingTask implements Runnable {
        private final SignalingRequest request;
        private final MilatroClient client;

        CallSignalingTask(SignalingRequest request, MilatroClient client) {
            this.request = request;
            this.client = client;
        }

        @Override
        public void run() {
            // parse must run before any getter. A missing callId or code throws JSONException,
            // which is printed, and the message is dropped.
            request.parse();
            try {
                String callId = request.getString("callId");
                int code = request.getInt("code");
                // CALLING with an empty reason is the default, so an unlisted code below 400, such
                // as 101 or 181, still updates the call as CALLING with reason "".
                MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
                String reason = "";
                switch (code) {
                    case 100:
                        reason = "Calling";
                        break;
                    case 180:
                    case 183:
                        signalingState = MilatroCall2.SignalingState.RINGING;
                        reason = "Ringing";
                        break;
                    case 200:
                        signalingState = MilatroCall2.SignalingState.ANSWERED;
                        reason = "Starting";
                        break;
                    case 486:
                    case 603:
                        signalingState = MilatroCall2.SignalingState.BUSY;
                        reason = "Busy Here";
                        break;
                    default:
                        // Any other failure code, for example 404 or 487, ends the call. Codes 486
                        // and 603 are caught earlier as BUSY.
                        if (code >= 400) {
                            signalingState = MilatroCall2.SignalingState.ENDED;
                            reason = "Ended";
                        }
                        break;
                }

                MilatroCall2 call = client.call2sByCallId.get(callId);
                // A status for an unknown call id is ignored.
                if (call != null) {
                    // callStatus keeps the raw code, so 180 and 183 both map to RINGING but can
                    // still be told apart here.
                    call.callStatus = code;
                    call.signalingState = signalingState;
                    MilatroCall2.MilatroCallListener listener = call.callListener;
                    if (listener != null) {
                        listener.onSignalingStateChange(call, signalingState, reason, -1, "");
                    }

                    // Once answered, subscribe to the room's tracks that are not subscribed yet
                    if (code == 200 && call.subscribeOnAnswer) {
                        MilatroRoom room = call.room;
                        if (room != null) {
                            List<MilatroVideoTrack> oldRemoteTracks = room.getRemoteTracks();
                            // Tracks that are already subscribed are skipped, so this loop never
                            // subscribes the same track twice.
                            for (int i = 0; i < oldRemoteTracks.size(); i++) {
                                MilatroVideoTrack track = oldRemoteTracks.get(i);
                                if (!track.subscribed) {
                                    // The listener is set before subscribing, so track events from
                                    // the subscription reach the call's listener.
                                    track.setListener(new VideoTrackListener(client, track, call, listener));
                                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                    options.audio(true);
                                    // Audio is requested for every track, and video only when the
                                    // call is a video call.
                                    options.video(call.isVideoCall());
                                    // The subscription result is discarded, because
                                    // NoOpStatusListener only overrides onSuccess.
                                    room.subscribe(track, options, new NoOpStatusListener());
                                }
                            }
                        }
                    }

                    // Release comes after the listener notification, so the listener still sees
                    // the final state, e.g. BUSY for 603, before the call is released.
                    if (code == 486 || code == 603 || code >= 400) {
                        call.release();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Empty callback for the subscriptions made when a call is answered.
         */
        private static final class NoOpStatusListener extends StatusListener {
            @Override
            public void onSuccess() {
            }
        }
    }
}
