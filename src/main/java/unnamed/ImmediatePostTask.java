/*
 * Runs on the analyzer's single-thread executor with a batch that addRecord drained for types 2
 * and 3; it builds the same {"DATA": [...]} body as FlushTask, gzips and encrypts it and posts it
 * as one entry. Unlike the periodic tasks it does not retry the cache file afterwards.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImmediatePostTask implements Runnable {

	final AdsAnalyzer instance;

	private final ArrayList copies;

	ImmediatePostTask(AdsAnalyzer analyzer, ArrayList copies) {
		instance = analyzer;
		// The list belongs to this task alone; addRecord built it fresh and keeps no reference.
		this.copies = copies;
	}

	@Override
	public final void run() {
		AdsLog.debug("at click or download time,  post ads infos ! in mExecutor ");
		if (copies != null && copies.size() != 0) {
			try {
				JSONObject sendData = new JSONObject();
				JSONArray array = new JSONArray();
				for (Object obj : copies) {
					array.put(obj);
				}
				sendData.put("DATA", array);

				String ret = sendData.toString();

				ret = instance.sdesign.encryptString(instance.context, compress(ret));

				JSONArray entries = new JSONArray();
				entries.put(ret);

				instance.postRecords(entries);

			} catch (Exception e) {
				AdsLog.error(e);
			}
		}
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
		// Closing writes the gzip trailer, so the bytes are complete before toByteArray.
		gzip.close();
		return out.toByteArray();
	}

}
