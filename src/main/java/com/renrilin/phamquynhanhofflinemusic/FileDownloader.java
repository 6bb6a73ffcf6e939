/*
 * Fetches one uri per queued intent over HttpURLConnection and streams the body into the target
 * file, reporting each stage as a local broadcast built by AudioCacheSaver.broadcast.
 * onStartCommand records cancel times on the main thread while onHandleIntent works through the
 * queue on the worker thread. Both share cancelTimes, which isCancelled checks before a request
 * starts, after each chunk is read and once the body ends. download reports its outcome as a
 * string, which onHandleIntent maps to DOWNLOADED, CANCELLED or ERROR.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras, AUDIO_CACHE_FILENAME among them. A CANCEL for a uri stops its download, running
 * or queued, when the download was asked for before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.renrilin.phamquynhanhofflinemusic.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.renrilin.phamquynhanhofflinemusic.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.renrilin.phamquynhanhofflinemusic.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.renrilin.phamquynhanhofflinemusic.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.renrilin.phamquynhanhofflinemusic.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.renrilin.phamquynhanhofflinemusic.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.renrilin.phamquynhanhofflinemusic.extra.ERROR_MESSAGE";
	private static final String EXTRA_TOTAL_BYTES = "com.renrilin.phamquynhanhofflinemusic.extra.TOTAL_BYTES";
	private static final String EXTRA_PROGRESS_BYTES = "com.renrilin.phamquynhanhofflinemusic.extra.PROGRESS_BYTES";

	/** Progress broadcasts are at least this far apart. */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/** The time of the latest cancel for each uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread, so a cancel reaches a download that is already running. The cancel
	 * intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				// A cancel without TIMESTAMP counts from now, so it stops every request stamped at
				// or before this moment; a later cancel for the same uri replaces the earlier
				// time.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
		// A request with no TIMESTAMP counts as time 0, so any recorded cancel for its uri stops
		// it. Example: a cancel at 1000 stops a request stamped 900 or 1000, but not one stamped
		// 1100.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A request cancelled while queued gets CANCELLED without ever opening a connection or
		// sending DOWNLOADING.
		if (isCancelled(intent)) {
			broadcast(BROADCAST_CANCELLED, intent);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		broadcast(BROADCAST_DOWNLOADING, intent);
		try {
			String error = download(intent, file);
			if (error == null) {
				broadcast(BROADCAST_DOWNLOADED, intent);
				return;
			}
			// Whatever is at TO_PATH is deleted on cancel or error, including a file that was
			// there before, since the HTTP and MIME checks return before the file is opened.
			file.delete();
			if (error.length() == 0) {
				broadcast(BROADCAST_CANCELLED, intent);
			} else {
				AudioCacheSaver.broadcast(this, new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, error), intent);
			}
		} catch (IOException e) {
			file.delete();
			AudioCacheSaver.broadcast(this, new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e)), intent);
		}
	}

	/**
	 * Returns null when the file is downloaded, "" when the download was cancelled, else what went
	 * wrong.
	 */
	private String download(Intent request, File file) throws IOException {
		HttpURLConnection connection =
				(HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
		try {
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// Any status other than 200, such as 206 or 404, is reported as an error with its code
			// and message.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				return "HTTP " + code + " " + connection.getResponseMessage();
			}
			String type = connection.getContentType();
			// Parameters and case are dropped before matching: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", and a missing header becomes "".
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// The list entries must be lower case and free of parameters, since they are compared
			// exactly with the normalized type.
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				return "Unacceptable MIME type " + mimeType;
			}
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting at 0 makes the first chunk always send a progress broadcast; after that at
			// most one goes out per 250 ms.
			long lastBroadcast = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(file)) {
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked after each read but before the write, so a cancel takes effect
					// within one 8192-byte buffer; returning here closes both streams through
					// try-with-resources.
					if (isCancelled(request)) return "";
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					if (now - lastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
						lastBroadcast = now;
						AudioCacheSaver.broadcast(this, new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, progress)
								.putExtra(EXTRA_TOTAL_BYTES, total), request);
					}
				}
			}
			// A cancel that arrives after the last chunk still discards the finished file.
			return isCancelled(request) ? "" : null;
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(String action, Intent request) {
		AudioCacheSaver.broadcast(this, new Intent(action), request);
	}
}
