/*
 * Periodic task that init schedules: it drains the analyzer's pendingRecords, wraps them as
 * {"DATA": [...]}, gzips and encrypts that text through the native encryptor, posts the result as
 * a single entry through postRecords, then retries the cache file.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

 final class FlushTask implements Runnable {

	final AdsAnalyzer instance;

	FlushTask(AdsAnalyzer analyzer) {
		instance = analyzer;
	}

	@Override
	public final void run() {

		ArrayList aCopy = null;
		// Copying and clearing under the lock lets addRecord keep queueing while the slow post
		// runs.
		synchronized (instance.dataLock) {
			aCopy = new ArrayList(instance.pendingRecords);
			instance.pendingRecords.clear();
		}

		if (aCopy != null && aCopy.size() != 0) {
			try {
				JSONObject sendData = new JSONObject();
				JSONArray array = new JSONArray();
				for (Object obj : aCopy) {
					array.put(obj);
				}
				
				sendData.put("DATA", array);
				
				String ret = sendData.toString();

				ret = instance.sdesign.encryptString(instance.context,
						compress(ret));
				
				JSONArray entries = new JSONArray();
				entries.put(ret);
				
				instance.postRecords(entries);

			} catch (Exception e) {
				AdsLog.error(e);
			}
		}
		// Runs even when nothing was pending, so cached batches are retried every period.
		instance.retryPending();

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
		// Closing writes the gzip trailer, so the bytes are complete before they are read.
		gzip.close();
		return out.toByteArray();
	}

}
