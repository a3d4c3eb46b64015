/*
 * Tick that start() schedules every mInterval seconds on the analyzer's scheduler; each run logs,
 * posts any pending records and then calls retryPending, even when nothing was queued.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic task set up by start(), with the same steps as FlushTask: drain pending records, post
 * them encrypted, then retry the cache file.
 */
final class ScheduledPostTask implements Runnable {

	final AdsAnalyzer owner;

	ScheduledPostTask(AdsAnalyzer analyzer) {
		owner = analyzer;
	}

	@Override
	public final void run() {

		ArrayList sCopy = null;
		synchronized (owner.dataLock) {
			// Snapshot and clear under dataLock, so events added during the post wait for the next
			// tick.
			sCopy = new ArrayList(owner.pendingRecords);
			owner.pendingRecords.clear();
		}

		AdsLog.debug("in schedule thread  post ads infos !");

		if (sCopy != null && sCopy.size() != 0) {
			try {
				JSONObject sendData = new JSONObject();
				JSONArray array = new JSONArray();
				for (Object obj : sCopy) {
					array.put(obj);
				}
				sendData.put("DATA", array);

				String ret = sendData.toString();

				// The encryptor gets the gzip of the UTF-8 JSON text; the body is never empty
				// here, so compress does not return null.
				ret = owner.sdesign.encryptString(owner.context, compress(ret));

				JSONArray entries = new JSONArray();
				entries.put(ret);

				// If the post fails, postRecords caches this encrypted string as one line for
				// retryPending.
				owner.postRecords(entries);

			} catch (Exception e) {
				AdsLog.error(e);
			}
		}

		owner.retryPending();

	}

	private byte[] compress(String str) throws IOException {
		if (str == null || str.length() <= 0) {
			return null;
		}
		byte[] bs = str.getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		gzip = new GZIPOutputStream(out);
		gzip.write(bs);
		gzip.close();
		return out.toByteArray();
	}
}
