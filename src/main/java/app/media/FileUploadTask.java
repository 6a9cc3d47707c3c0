/*
 * Uploads a message's file in the background, plus its thumbnail for photos and videos, then on
 * the main thread records the result and sends the message or deletes it. doInBackground uses the
 * message passed to the constructor, not the execute arguments. It returns three slots: result
 * code, file name or error text, and thumbnail name. onPostExecute sends the message on code "0";
 * otherwise it deletes the stored row and raises a DELETE change event. Errors go to the
 * StatusListener registered under requestId in CallState.listeners.
 */
package app.media;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import callbacks.KeyBuilder;
import app.order.ConversationDatabase;

public final class FileUploadTask extends AsyncTask<Message, Integer, String[]> {

	public MilatroClient client;
	public Message       message;
	public int           requestId;

	public DefaultHttpClient httpClient;
	public HttpPost          uploadRequest;

	/**
	 * Size of the main file's multipart body, set just before that request is executed and 0 until
	 * then.
	 */
	public long contentLength = 0;


	public FileUploadTask(MilatroClient client, int requestId, Message message) {

		this.client = client;
		this.requestId = requestId;
		this.message = message;
	}


	@Override
	public final void onPreExecute() {

		super.onPreExecute();
	}


	@Override
	public final void onProgressUpdate(Integer... progress) {
	}


	@Override
	public final void onPostExecute(String[] result) {

		// Without a result, neither the database nor any listener is touched.
		if (result == null || result.length <= 0) return;

		// An empty code means the upload or its response parsing failed
		if ("0".equals(result[0])) {
			message.setFileUrl(result[1]);
			// doInBackground always returns three slots, so this runs every time. It sets the
			// thumbnail URL to "" when no thumbnail was uploaded or its reply was unusable.
			if (result.length > 2) message.setThumbnailUrl(result[2]);
			ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);
			// Writes the file path, thumbnail path and new file URL into the stored row matched by
			// local id and client id before the message is sent.
			conversationDatabase.database.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
					new String[]{message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getLocalId(), message.getClientId()});

			// Sending only follows a successful upload, so the chat message already carries the
			// file URL.
			MilatroRequests.sendChatMessage(client, requestId, message);
		}
		else {
			// Upload failed: remove the pending message
			ConversationDatabase conversationDatabase = ConversationDatabase.getInstance(client.context);
			String conversationId = message.getConversationId();
			String userId = client.getUserId();
			String[] localIds = new String[]{message.getLocalId()};
			String query = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND local_id IN (";
			for (int i = 0; i < localIds.length; i++) {
				query = KeyBuilder.build(query, "?,");
			}
			// Drops the trailing comma and closes the list; with one local id the clause becomes
			// "local_id IN (?)".
			query = KeyBuilder.build(query.substring(0, query.length() - 1), ")");
			ArrayList<String> args = new ArrayList<>();
			args.add(conversationId);
			args.add(userId);
			Collections.addAll(args, localIds);
			// Arguments follow placeholder order: conversation id, user id, then each local id.
			conversationDatabase.database.execSQL(query, args.toArray(new String[args.size()]));

			ChangeEventListener changeEventListener = client.changeEventListener;
			if (changeEventListener != null) {
				// The change listener is optional; when set, it is told this message was deleted.
				changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message));
			}
		}
	}


	@Override
	public final String[] doInBackground(Message... params) {

		String response = null;

		String thumbResponse = null;

		// May be null when nothing was registered for requestId, so every error report checks it
		// first.
		final StatusListener statusListener = CallState.listeners.get(requestId);
		try {
			httpClient = new DefaultHttpClient();
			ApiConfig apiConfig = ApiConfig.getInstance();
			uploadRequest = new HttpPost(apiConfig.apiUrl + "/v1/file/upload?uploadType=multipart");
			uploadRequest.addHeader("X-MILATRO-AUTH", client.accessToken);

			ProgressReporter reporter = new ProgressReporter(this, statusListener);
			// Only the main file body reports progress; the thumbnail body below is a plain
			// MultipartEntity.
			MultipartEntity entity = new ProgressMultipartEntity(reporter);

			File file = new File(message.getFilePath());
			entity.addPart("file", new FileBody(file));

			uploadRequest.setEntity(entity);

			contentLength = entity.getContentLength();

			HttpResponse httpResponse = httpClient.execute(uploadRequest);
			HttpEntity responseEntity = httpResponse.getEntity();

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status becomes plain text, which fails JSON parsing below and reaches the
			// listener as error -1 with that text.
			response = statusCode == HttpStatus.SC_OK ? EntityUtils.toString(responseEntity) : "Error occurred! Http Status Code: " + statusCode;
			// Consuming the body releases the connection so the same client can run the thumbnail
			// request.
			EntityUtils.consume(responseEntity);

			Message.Type type = message.getType();
			if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
				file = new File(message.getThumbnail());
				entity = new MultipartEntity();
				entity.addPart("file", new FileBody(file));
				uploadRequest.setEntity(entity);

				httpResponse = httpClient.execute(uploadRequest);
				responseEntity = httpResponse.getEntity();

				statusCode = httpResponse.getStatusLine().getStatusCode();
				thumbResponse = statusCode == HttpStatus.SC_OK ? EntityUtils.toString(responseEntity) : "Error occurred! Http Status Code: " + statusCode;
				EntityUtils.consume(responseEntity);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// Only a failure before the main reply is a failed upload; a lost thumbnail is not.
			if (response == null && statusListener != null) {
				statusListener.onError(new MilatroError(-1, String.valueOf(e.getMessage())));
			}
		}
		finally {
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}

		String[] result = new String[]{"", "", ""};
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				int r = json.getInt("r");
				// result[0] becomes non-empty only once r is read. That lets the catch below
				// report a reply without r, while staying quiet when only filename is missing.
				result[0] = String.valueOf(r);
				if (r == 0) {
					result[1] = json.getString("filename");
				}
				else {
					// For a server-side failure the message text fills slot 1 and the listener
					// gets the server's own code.
					result[1] = json.optString("message");
					if (statusListener != null) {
						statusListener.onError(new MilatroError(r, json.optString("message")));
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				// A non-200 reply (its status text) or a reply that is not JSON.
				if (result[0].length() == 0 && statusListener != null) {
					statusListener.onError(new MilatroError(-1, response));
				}
			}
		}

		if (thumbResponse != null) {
			try {
				JSONObject json = new JSONObject(thumbResponse);
				// A failed thumbnail only leaves result[2] empty; no error is reported and the
				// main upload still counts as successful.
				int r = json.getInt("r");
				if (r == 0) {
					result[2] = json.getString("filename");
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
