/*
 * Delivers the result of a custom message send to its waiting StatusListener. On the scheduler the
 * request is parsed, r and requestId are read, and the listener registered in CallState.listeners
 * under requestId gets onSuccess when r is 0. For any other r it gets onError with r as the error
 * code. An unknown requestId is ignored.
 */
package handler;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.media.CallState;

import signaling.SignalingRequest;

import org.json.JSONException;

public final class CustomMessageResultHandler extends MessageHandler {

  @Override
  public void handle(MilatroClient client, SignalingRequest request) {
    client.scheduler.execute(new CustomMessageResultTask(request));
  }

  private static final class CustomMessageResultTask implements Runnable {

    private final SignalingRequest request;

    CustomMessageResultTask(SignalingRequest request) {
      this.request = request;
    }

    @Override
    public void run() {
      request.parse();

      try {
        int r = request.getInt("r");
        int requestId = request.getInt("requestId");
        StatusListener listener = CallState.listeners.get(requestId);
        if (listener != null) {
          if (r == 0) {
            listener.onSuccess();
          } else {
            listener.onError(new MilatroError(r, "Failed to send a custom message."));
          }
          // The entry is removed only after the callback, so a later result with the same id finds
          // nothing.
          CallState.listeners.remove(requestId);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
