/*
 * Runs synchronously in handle, not on the scheduler. It parses the result, finds the
 * CallbackListener in client.callbacksByRequestId under requestId, and passes count on success (r
 * 0) or a MilatroError with code r otherwise. The callback entry stays in the map.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import signaling.SignalingRequest;

import org.json.JSONException;

public final class UnreadCountHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    request.parse();
    try {
      int rescode = request.getInt("r");
      int requestId = request.getInt("requestId");
      CallbackListener<Integer> callback = client.callbacksByRequestId.get(requestId);
      if (rescode == 0) {
        // count is read only on success, so an error reply needs no count field.
        int unreadCount = request.getInt("count");
        if (callback != null) {
          callback.onSuccess(unreadCount);
        }
      } else {
        if (callback != null) {
          callback.onError(new MilatroError(rescode, "Failed to get total number of unread conversations."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
