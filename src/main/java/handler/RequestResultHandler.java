/*
 * Routes a generic request result to the StatusListener stored in CallState.listeners under
 * requestId, running on client.scheduler after parsing. Result code r 0 calls onSuccess, and any
 * other code calls onError with that code and the request's message field. Without a listener the
 * result is dropped, and the map entry is left in place after the callback.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;

import signaling.SignalingRequest;

import org.json.JSONException;

public final class RequestResultHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new RequestResultTask(request));
  }

  private static final class RequestResultTask implements Runnable {

    private final SignalingRequest request;

    RequestResultTask(SignalingRequest request) {
      this.request = request;
    }

    @Override
    public void run() {
      request.parse();

      try {
        int rescode = request.getInt("r");
        int requestId = request.getInt("requestId");
        StatusListener listener = CallState.listeners.get(requestId);
        if (rescode == 0) {
          if (listener != null) {
            listener.onSuccess();
          }
        } else {
          if (listener != null) {
            // For r 5 and no message field, the listener gets MilatroError(5, "Error"), with
            // "Error" as the fallback text.
            String message = request.getString("message", "Error");
            listener.onError(new MilatroError(rescode, message));
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
