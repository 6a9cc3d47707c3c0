package handler;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import signaling.SignalingRequest;

import org.json.JSONException;
import org.json.JSONObject;

import pending.NameValue;

/**
 * Handles an SDP or other call signal for a known call. The work runs on client.scheduler, so
 * handle returns at once.
 */
public final class CallSignalHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new CallSignalTask(request, client));
  }

  private static final class CallSignalTask implements Runnable {

    private final SignalingRequest request;
    private final MilatroClient client;

    CallSignalTask(SignalingRequest request, MilatroClient client) {
      this.request = request;
      this.client = client;
    }

    @Override
    public void run() {
      request.parse();

      try {
        String callId = request.getString("callId");
        // A missing deviceId becomes an empty string, so signalId is then just the callId.
        String from = request.getString("deviceId", "");
        MilatroCall call = client.callsByCallId.get(callId);
        // Signals for unknown calls are dropped, not queued.
        if (call == null) {
          return;
        }

        if (call.answeredElsewhere) {
          return;
        }

        String type = request.getString("type");
        String data = request.getString("data");
        NameValue callSignal = new NameValue(type, data);

        // Inbound calls record the sending device as peerDeviceId. Outbound calls instead compare
        // the sender against peerDeviceId before applying an SDP.
        if (!call.outbound) {
          call.peerDeviceId = from;
        }

        // An SDP whose BUNDLE group includes video turns an audio call into a video call
        boolean switchedToVideo = false;
        // This check runs only in status 1000 on an audio call. Only the first BUNDLE line
        // decides, and the loop stops there whether or not that line lists video. Lines are split
        // on CRLF only.
        if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
          JSONObject sdpJsonObject = new JSONObject(data);
          String[] lines = sdpJsonObject.getString("sdp").split("\r\n");
          for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null) {
              if (line.contains("a=group:BUNDLE")) {
                if (line.contains("video")) {
                  switchedToVideo = true;
                  call.setVideoCall(true);
                }
                break;
              }
            }
          }
        }
        // For example, callId "c1" and deviceId "d2" give the key "c1d2".
        String signalId = callId + from;
        int callStatus = call.getCallStatus();

        // The value is parsed as JSON for every signal type. A value that is not a JSON object
        // ends in the catch, and the signal is lost.
        JSONObject signalJson = new JSONObject(callSignal.value);
        if (callSignal.name.equalsIgnoreCase("sdp")) {
          // The flags are cleared and media restarted before the new remote SDP is set, so the SDP
          // is applied to the restarted session.
          if (switchedToVideo) {
            call.localDescriptionSet = false;
            call.remoteDescriptionSet = false;
            call.peerSession.restartMedia(false, false);
            call.peerSession.setRemoteSdp(call, signalJson);
          } else {
            // Branch order matters. App-to-phone applies at once. Phone-to-app waits for status
            // 200 or 1000. Outbound also needs the sender to match peerDeviceId. Otherwise
            // peerConnectionCreated decides. Anything not applied is queued under signalId.
            if (call.isAppToPhoneCall()) {
              call.peerSession.setRemoteSdp(call, signalJson);
            } else if (call.isPhoneToAppCall()) {
              if (callStatus == 200 ||
                  callStatus == 1000) {
                call.peerSession.setRemoteSdp(call, signalJson);
              } else {
                client.queueSignaling(signalId, callSignal);
              }
            } else if (call.outbound) {
              if (callStatus == 200 || callStatus == 1000) {
                if (call.peerDeviceId != null && call.peerDeviceId.equals(from)) {
                  call.peerSession.setRemoteSdp(call, signalJson);
                } else {
                  client.queueSignaling(signalId, callSignal);
                }
              } else {
                client.queueSignaling(signalId, callSignal);
              }
            } else if (call.peerConnectionCreated) {
              call.peerSession.setRemoteSdp(call, signalJson);
            } else {
              client.queueSignaling(signalId, callSignal);
            }
          }
        } else {
          // Non-SDP signals are dropped in status 1000. In status 200 they apply directly only
          // once both the local and the remote description are set. Otherwise they are queued.
          if (callStatus == 1000) {
            return;
          } else if (callStatus == 200) {
            if (call.localDescriptionSet && call.remoteDescriptionSet) {
              call.peerSession.addIceCandidate(signalJson);
              return;
            }
          }
          client.queueSignaling(signalId, callSignal);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
