/*
 * Static helpers for media messages: writing a small thumbnail next to a photo or video, reading
 * an image's aspect ratio, testing for blank strings, and posting call statistics. sendCallStats
 * wraps a stats array and reads a time range from its first and last entries. It hands these to
 * sendCallTraceLog, which builds the body and queues a CallTraceRequest on one shared Volley
 * queue.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaUtils {

	/**
	 * Returns "" for a blank path; otherwise it returns the target path even when nothing was
	 * written, including for types other than photo or video. The file goes into a .Thumbnail
	 * folder beside the source, with a timestamped name.
	 */
	public static String createThumbnail(String filePath, Message.Type type) {

		if (filePath == null || filePath.trim().length() == 0) return "";
		String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
		String fileName = "thumbnail_" + timeStamp + ".jpeg";

		int pos = 0;
		for (int i = filePath.length() - 1; i >= 0; i--) {
			if (filePath.charAt(i) == '/') {
				pos = i;
				break;
			}
		}

		// With no '/' in the path, pos stays 0 and the folder becomes "/.Thumbnail".
		String folderPath = filePath.substring(0, pos) + "/.Thumbnail";
		File folder = new File(folderPath);
		if (!folder.exists()) {
			folder.mkdir();
		}
		File file = new File(folderPath, fileName);

		if (type == Message.Type.VIDEO) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// The stream has already created the file, so a null bitmap leaves an empty file
				// behind.
				if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (fos != null) fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else if (type == Message.Type.PHOTO) {
			float ratio = getAspectRatio(filePath);
			int width = 96, height;
			// Fits a 96-pixel box: ratio 2.0 gives 96x48, ratio 0.5 gives 48x96, and a square
			// image takes the else branch for 96x96.
			if (ratio > 1) {
				height = (int) (width / ratio);
			}
			else {
				height = 96;
				width = (int) (ratio * height);
			}

			// extractThumbnail scales and centre-crops the decoded image to exactly that size.
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath), width, height);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (fos != null) fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file.getAbsolutePath();
	}


	/**
	 * Decodes only the header bounds, not the pixels, and returns width over height, so 1920x1080
	 * gives about 1.78.
	 */
	public static float getAspectRatio(String filePath) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return (float) options.outWidth / options.outHeight;
	}


	// One queue for all call logs, started on first use and kept for the process.
	private static RequestQueue queue;

	/**
	 * Synchronized so concurrent callers create the lazy queue only once. A JSONException while
	 * filling the body is only logged, and the partly filled body is still queued.
	 */
	public static synchronized void sendCallTraceLog(final Context context, final String accessToken, final String callId, final String fromUserId,
			JSONObject content, long fromTime, long toTime) {

		JSONObject data = new JSONObject();
		try {
			data.put("content", content);
			data.put("call_id", callId);
			data.put("device_id", fromUserId);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		if (queue == null) {
			queue = Volley.newRequestQueue(context.getApplicationContext());
		}
		ApiConfig apiConfig = ApiConfig.getInstance();
		CallTraceRequest request = new CallTraceRequest(apiConfig.apiUrl + "/v1/calltracelog", data, new CallTraceSuccessListener(),
				new CallTraceErrorListener());
		queue.add(request);
	}


	public static void sendCallStats(Context context, String accessToken, String callId, String fromUserId, JSONArray stats) {

		try {
			JSONObject data = new JSONObject();
			data.put("stats", stats);
			data.put("callId", callId);
			data.put("platform", 2);
			// The first key each entry's keys() yields is parsed as a number; entries keyed "100"
			// and "160" give 100 and 160. An empty array throws JSONException here, so nothing is
			// sent. A non-numeric key throws an uncaught NumberFormatException.
			long fromStats = Long.parseLong(stats.getJSONObject(0).keys().next());
			long toStats = Long.parseLong(stats.getJSONObject(stats.length() - 1).keys().next());

			sendCallTraceLog(context, accessToken, callId, fromUserId, data, fromStats, toStats);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public static boolean isBlank(@Nullable String str) {

		return str == null || str.trim().length() == 0;
	}
}
