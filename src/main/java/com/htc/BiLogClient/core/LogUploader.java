/*
 * Turns stored bi_logs rows into one upload batch and posts it over HTTP. buildPackage reads up to
 * the configured line count for an environment and writes each row's content plus a newline into a
 * PackBuffer, gzip or plain. It stops before the size limit and returns the bytes with the records
 * they came from, so the caller can delete exactly those rows after a successful upload. upload
 * posts the bytes to a URL from RemoteConfig or a system-property fallback and reports whether the
 * server answered 200.
 */
package com.htc.BiLogClient.core;

import android.content.Context;
import android.text.TextUtils;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.BiLogClient.logging.Logger;
import com.htc.pitroad.gift.util.GiftUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class LogUploader {
	/**
	 * size counts characters appended before any compression, and the packet limit is checked
	 * against it; finish must be called once, after all appends.
	 */
	private static class PackBuffer {
		PackBuffer(boolean compressOutput) throws IOException {
			bytes = new ByteArrayOutputStream(2048);
			stream = compressOutput ? new GZIPOutputStream(bytes) : new BufferedOutputStream(bytes);
		}

		void append(String content) throws IOException {
			stream.write(content.getBytes());
			size += content.length();
		}

		int getSize() {
			return size;
		}

		byte[] finish() throws IOException {
			stream.flush();
			// Closing a GZIPOutputStream writes the gzip trailer, so the bytes are complete only
			// after this.
			stream.close();
			// Marks the buffer finished so finalize does not close the stream a second time.
			stream = null;
			return bytes.toByteArray();
		}

		@Override
		protected void finalize() {
			if (null != stream) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}

		private ByteArrayOutputStream bytes = null;
		private OutputStream stream = null;
		int size;
	}

	static LogFlusher.LogBatch buildPackage(Context ctx, LogDatabase database, String app, boolean latestFirst, String app2, boolean compressOutput)
		throws IOException {
		RemoteConfig config = RemoteConfig.getInstance(app);
		// Huge-log apps use a fixed 100 * 1024 = 102400 character limit; other apps take theirs
		// from remote config.
		int maxPacketSize = DeviceUtils.isHugeLogApp(ctx) ? MAX_PACKET_LEN_FOR_NORMAL_APP : config.getPackageSize();
		int maxPacketLines = config.getPackageLine();

		// read db records with same environment.
		List<LogDatabase.LogRecord> records = database.getLogs(app,
			TextUtils.isEmpty(app2) ? maxPacketLines : (maxPacketLines - 1),
			latestFirst);
		if ((null == records) || records.isEmpty()) {
			return null;
		}

		PackBuffer packBuffer = new PackBuffer(compressOutput);
		if (!TextUtils.isEmpty(app2)) {
			packBuffer.append(app2 + "\n");
		}

		List<LogDatabase.LogRecord> packedRecords = new ArrayList<LogDatabase.LogRecord>();
		for (LogDatabase.LogRecord record : records) {
			if (!TextUtils.isEmpty(record.content)) {
				// A row longer than the whole limit could never fit in any batch, so it is deleted
				// now rather than blocking every later batch.
				if (record.content.length() > maxPacketSize) {
					Logger.debug(logTag, "Drop an oversize log");
					database.deleteLog(record);
					continue;
				}

				// Stops at the first row that would overflow; it and the rows after it stay in the
				// database for a later batch.
				if (packBuffer.getSize() + record.content.length() > maxPacketSize) {
					break;
				}

				packBuffer.append(record.content + "\n");
			}

			// Rows with empty content are still recorded, so the caller deletes them along with
			// the packed ones.
			packedRecords.add(record);
		}

		byte[] packedData = packBuffer.finish();
		if ((null == packedData) || (packedData.length == 0)) {
			Logger.warn(logTag, "Packed " + packedRecords.size() + " rows but nothing is generated");
			return null;
		}

		Logger.debug(logTag,
			"Packed " + packedRecords.size() + " row(s) for " + app + ", len = " + packBuffer.getSize() + ", out = "
			+ packedData.length + (compressOutput ? " compressed" : " uncompressed"));

		LogFlusher.LogBatch events = new LogFlusher.LogBatch();
		events.data = packedData;
		events.ids = packedRecords;

		return events;
	}

	static boolean upload(Context ctx, String app, byte[] data, boolean compressed, String type) throws IOException {
		Logger.infoRedacted(logTag, "Try to upload " + data.length + " bytes for " + ctx.getPackageName());

		String contentType = compressed ? "application/gzip" : "application/x-www-form-urlencoded";
		HttpURLConnection connection = openPost(buildUrl(ctx, app, type), contentType, data);

		try {
			// Reading the response code waits for the server's reply; only 200 returns true, and
			// any other code returns false.
			int respCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == respCode) {
				Logger.debug(logTag, "Response Code when posting log package : " + respCode);
				return true;
			} else {
				Logger.debug(logTag,
					"Response error code (" + respCode + "), with message \"" + connection.getResponseMessage() + "\", setUnsatisfied sending");
				return false;
			}
		} finally {
			connection.disconnect();
		}
	}

	private static final String logTag = "[" + LogUploader.class.getSimpleName() + "]";
	private static final int connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(15);
	private static final int readTimeoutMs = (int) TimeUnit.SECONDS.toMillis(20);
	private static final int MAX_PACKET_LEN_FOR_NORMAL_APP = 100 * 1024;

	/**
	 * A configured URL is used as a prefix with type appended directly; otherwise the fallback
	 * host gets "/log/" plus type.
	 */
	private static String buildUrl(Context ctx, String app, String type) {
		RemoteConfig config = RemoteConfig.getInstance(app);
		String url = config.getUrl();
		if (url != null) {
			return url + type;
		}

		// fall back
		url = config.isDevAppOrOutdated(ctx.getPackageName()) ? TEST_URL : NORMAL_URL;
		return url + "/log/" + type;
	}

	/**
	 * Writes the whole body with a fixed-length header, a 15 s connect timeout and a 20 s read
	 * timeout; the caller must disconnect the returned connection, as upload does in its finally
	 * block.
	 */
	private static HttpURLConnection openPost(String urlString, String contentType, byte[] buffer) throws IOException {
		Logger.infoRedacted(logTag, "Https post to : " + urlString);
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(buffer.length);
		connection.setRequestProperty("Content-Type", contentType);

		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);

		OutputStream wr = new BufferedOutputStream(connection.getOutputStream());
		wr.write(buffer);
		wr.close();

		return connection;
	}

	private static final String TEST_URL = GiftUtils.getSystemProperty("com.htc.pitroad.bi.logserver_staging", "https://staging-logs.example");
	private static final String NORMAL_URL = GiftUtils.getSystemProperty("com.htc.pitroad.bi.logserver", "https://logs.example");
}
