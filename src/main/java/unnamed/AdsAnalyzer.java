/*
 * Collects ad event arrays and posts them, gzipped and encrypted, to a server. addRecord with type
 * 1 deduplicates an event by its first two entries and queues it in pendingRecords, which a task
 * on the scheduler drains every mInterval seconds; types 2 and 3 drain everything at once onto the
 * single-thread executor. Every post goes through postRecords, which appends failed batches to a
 * cache file that retryPending later reads, deletes and posts again. dataLock guards the record
 * lists and displayedKeys, fileLock the cache file. init must run before start, which uses the
 * scheduler init creates.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priravan.market.util.DeSign;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdsAnalyzer {

	private static String postUrl = "";

	private ScheduledThreadPoolExecutor scheduler;
	private ThreadPoolExecutor executor;
	/**
	 * Used as a set of "first/_\second" keys, with null values put by addRecord; getKeymap exports
	 * a copy and init merges a saved one back.
	 */
	private Map displayedKeys = new HashMap();

	/**
	 * Package-private so the periodic tasks can drain it while holding dataLock.
	 */
	LinkedList pendingRecords = new LinkedList();

	private LinkedList immediateRecords = new LinkedList();

	DeSign sdesign;

	Object dataLock = new Object();
	private Object fileLock = new Object();

	/**
	 * Lets one retryPending run at a time; a caller that finds it set returns at once instead of
	 * waiting.
	 */
	private AtomicBoolean sending = new AtomicBoolean(false);

	private boolean mIsStoped = true;

	private Object httpClient;

	private Class cls_TableCacheHelper;

	private boolean DEBUG_SERVER = false;

	private long mInterval = 5;

	Context context;

	private Object settings;

	private AdsAnalyzer(Context context) {
		this.context = context;
	}

	private static AdsAnalyzer mSelf = null;

	/**
	 * Only the first context is kept; later calls get the same instance whatever context they
	 * pass.
	 */
	public static synchronized AdsAnalyzer getInstance(Context context) {
		if (mSelf == null) {
			mSelf = new AdsAnalyzer(context);
		}
		return mSelf;
	}

	public synchronized void init(Object httpProvider, Object settings,
			Object lastKeymap, Class cacheHelperClass, boolean devServer,
			boolean startNow) {

		httpClient = httpProvider;
		cls_TableCacheHelper = cacheHelperClass;

		if (lastKeymap instanceof Map) {
			AdsLog.debug("lastKeymap  " + lastKeymap + ", keys "
					+ ((Map) lastKeymap).keySet());
			// Merges into the keys already held rather than replacing them.
			displayedKeys.putAll((Map) lastKeymap);
		}

		DEBUG_SERVER = devServer;

		this.settings = settings;

		sdesign = new DeSign();

		// settings must declare getPostAdsInfoInterval returning a long number of seconds.
		mInterval = (Long) Reflect.invokeMethod(long.class, settings
				.getClass(), "getPostAdsInfoInterval", null, settings,
				null);

		AdsLog.debug("AdsAnaManager init startnow： " + startNow + ", mInterval: "
				+ mInterval);

		// start() rebuilds the scheduler after stop() shuts it down. The executor runs one post at a
		// time, and a 17th waiting task is rejected with RejectedExecutionException.
		// A repeated init shuts down the earlier pools, letting their running tasks finish.
		if (scheduler != null) {
			scheduler.shutdown();
		}
		if (executor != null) {
			executor.shutdown();
		}
		scheduler = new ScheduledThreadPoolExecutor(2);

		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
				new ArrayBlockingQueue(16));

		if (startNow) {
			// init schedules FlushTask while start() schedules ScheduledPostTask; both drain, post
			// and retry in the same way.
			scheduler.scheduleAtFixedRate(new FlushTask(this), mInterval,
					mInterval, TimeUnit.SECONDS);
		}

		mIsStoped = !startNow;
	}

	// 0为停止， 1为写入， 2，3为读取并发送
	public final void addRecord(JSONArray arr, int type) {
		// Type 0 or below needs no array; positive types need at least three entries, so ["abc",
		// 7] with type 1 is only logged as invalid.
		if (type <= 0 || !(arr == null || arr.length() < 3)) {

			ArrayList records = null;
			switch (type) {
			case 0:
				stop();
				break;
			case 1:
				String dedupKey = null;
				if (arr != null && arr.length() > 1) {
					// Example: ["abc", 7, x] gives "abc/_\7"; a later array with the same first
					// two entries is dropped.
					dedupKey = arr.optString(0) + "/_\\" + arr.optInt(1);
				}

				synchronized (dataLock) {
					if (dedupKey != null && !displayedKeys.containsKey(dedupKey)) {
						displayedKeys.put(dedupKey, null);

						if (arr != null && arr.length() > 1) {
							String rawKey = arr.optString(0);

							if (!StringUtils.isEmpty(rawKey)) {
								// Entry 0 is rewritten only after the key was built from the
								// unstripped value, so raw values that differ after the last "/_\"
								// still count as distinct events.
								String displayKey = getDisplayKey(rawKey);

								AdsLog.debug("getDisplayKey ads replace after  "
										+ displayKey);
								try {
									arr.put(0, displayKey);

									AdsLog
											.debug("getDisplayKey ads replace after  arr "
													+ arr);
								} catch (JSONException ignore) {
								}

							}

						}

						pendingRecords.add(arr);
					}

				}

				break;
			case 2:
			case 3:

				synchronized (dataLock) {
					// Types 2 and 3 skip deduplication; the new array and every queued record go
					// into one batch, so queued events leave with it.
					immediateRecords.add(arr);

					int size = pendingRecords.size() + immediateRecords.size();

					if (size > 0) {
						records = new ArrayList(size);
						records.addAll(pendingRecords);
						records.addAll(immediateRecords);
						pendingRecords.clear();
						immediateRecords.clear();
					}
				}
				if (records != null) {
					if (executor != null) {
						// Before init the executor is null and the drained batch is not posted.
						executor.execute(new ImmediatePostTask(this, records));
					}
				}
				break;

			default:

			}
		} else {
			AdsLog.debug("invalid params  in method [addAdsInfo] !");
		}
	}

	/**
	 * Keeps the text before the last "/_\", e.g. "abc/_\9" gives "abc". A key without it stays
	 * whole.
	 */
	private String getDisplayKey(String keys) {

		if (!StringUtils.isEmpty(keys)) {
			int replaceIndex = keys.lastIndexOf("/_\\");

			if (replaceIndex >= 0) {
				keys = keys.substring(0, replaceIndex);
			}

		}

		return keys;
	}

	/**
	 * Wraps the entries as {"DATA": entries} and posts through the client's executeSimplePost(url,
	 * body), whose result holds the HTTP status at index 0; the tasks pass one encrypted string
	 * per batch, so each cached line is one whole batch.
	 */
	void postRecords(JSONArray array) {

		if (array != null && array.length() > 0) {
			JSONObject sendData = new JSONObject();
			try {
				sendData.put("DATA", array);

				postUrl = (String) Reflect.invokeMethod(String.class,
						settings.getClass(), "getPostAdsInfoUrl", null,
						settings, null);

				if (StringUtils.isEmpty(postUrl)) {
					if (DEBUG_SERVER)
						postUrl = "http://d.test.store.example/post.php";
					else
						postUrl = "http://d.store.example/post.php";

				}

				Object[] obj = (Object[]) Reflect.invokeMethod(Object[].class,
						httpClient.getClass(), "executeSimplePost",
						new Class[] { String.class, String.class }, httpClient,
						new Object[] { postUrl, sendData.toString() });

				AdsLog.debug("post AdsAnalyze ret  code " + (obj == null ? null : obj[0]));

				// Any status other than 200, or no result because the post threw, appends each
				// entry as a line to the cache file.
				if (obj == null || (Integer) obj[0] != 200) {
					// keep the unsent records on disk for a later retry
					String[] strings = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						strings[i] = array.optString(i);
					}

					writeToFile(strings);

				}

			} catch (Exception e) {
				// An exception before writeToFile, such as a null client, leaves the batch neither
				// sent nor cached.
				AdsLog.error(e);
			}
		}
	}

	public final void retryPending() {
		if (sending.compareAndSet(false, true)) {

			if (!isNetworkUnavailable(context)) {
				// readFromFile deletes the file before the post, so its entries return to disk
				// only when postRecords fails and rewrites them.
				JSONArray aDatas = readFromFile();
				if (aDatas != null && aDatas.length() > 0) {

					postRecords(aDatas);

				}
			}
			sending.set(false);
		}
	}

	public final Object getKeymap() {
		// A copy, so callers can hold it while new records change the live map.
		synchronized (dataLock) {
			return new HashMap(displayedKeys);
		}
	}

	/**
	 * Only the scheduler shuts down; the executor still runs queued immediate posts, and mIsStoped
	 * lets start() schedule again.
	 */
	public final synchronized void stop() {
		AdsLog.debug("AdsAnaManager stop()  ");
		if (scheduler != null) {
			scheduler.shutdown();
		}
		mIsStoped = true;
	}

	public final synchronized void start() {
		AdsLog.debug("AdsAnaManager start() mIsStoped： " + mIsStoped);
		if (mIsStoped) {

			// A shut-down pool takes no new tasks, so it is replaced; scheduler is null until
			// init, so start needs init first.
			if (scheduler.isShutdown()) {
				scheduler = new ScheduledThreadPoolExecutor(2);
			}

			scheduler.scheduleAtFixedRate(new ScheduledPostTask(this),
					mInterval, mInterval, TimeUnit.SECONDS);

			mIsStoped = false;
		}
	}

	/**
	 * With the keys cleared, a later event carrying an old key is queued again.
	 */
	public final void release() {
		stop();
		synchronized (dataLock) {
			displayedKeys.clear();
		}
	}

	/**
	 * Appends each non-empty string as its own CRLF-ended line; with no cache directory nothing is
	 * written.
	 */
	private synchronized void writeToFile(String[] aDatas) {
		if (aDatas != null && aDatas.length != 0) {
			synchronized (fileLock) {
				File file = getCacheFile();
				if (file == null) {
					return;
				}
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (Exception e) {
						AdsLog.error(e);
					}
				}
				FileWriter fileWriter = null;
				BufferedWriter bufferedWriter = null;

				try {
					fileWriter = new FileWriter(file, true);
					bufferedWriter = new BufferedWriter(fileWriter);
					for (String data : aDatas) {
						if (!StringUtils.isEmpty(data)) {
							bufferedWriter.write(data);
							bufferedWriter.write("\r\n");
						}
					}
					bufferedWriter.flush();
				} catch (IOException e) {
					AdsLog.error(e);
				} finally {
					try {
						if (bufferedWriter != null) {
							bufferedWriter.close();
						}
						if (fileWriter != null) {
							fileWriter.close();
						}
					} catch (Exception e) {
						AdsLog.error(e);
					}
				}
			}
		}
	}

	/**
	 * Asks the cache helper class for a static getCacheDirectory(Context) and puts ".DIA.list"
	 * there; with no helper class Reflect yields null, so this returns null and failed posts are
	 * not kept.
	 */
	private File getCacheFile() {
		String dirPath = (String) Reflect.invokeStaticMethod(String.class,
				cls_TableCacheHelper, "getCacheDirectory",
				new Class[] { Context.class }, new Object[] { context });

		return StringUtils.isEmpty(dirPath) ? null : new File(dirPath
				+ "/.DIA.list");
	}

	/**
	 * Returns each line as one string entry, an empty array for an empty file, and null when no
	 * file exists.
	 */
	private synchronized JSONArray readFromFile() {
		synchronized (fileLock) {

			File f = getCacheFile();
			if (f == null || !f.exists())
				return null;
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			String line;
			JSONArray lines = new JSONArray();

			try {
				fileReader = new FileReader(f);
				bufferedReader = new BufferedReader(fileReader);

				while ((line = bufferedReader.readLine()) != null) {
					try {
						lines.put(line);
					} catch (Exception e) {
						AdsLog.error(e);
					}
				}
			} catch (Exception e) {
				AdsLog.error(e);
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
					if (fileReader != null) {
						fileReader.close();
					}
				} catch (IOException e) {
					AdsLog.error(e);
				}
			}

			// Deleted even when reading stopped early on an error.
			f.delete();

			return lines;
		}
	}

	/**
	 * True when there is no active network, it is not connected, or the lookup threw.
	 */
	private static boolean isNetworkUnavailable(Context context) {
		ConnectivityManager connectivity = null;
		NetworkInfo info = null;
		try {
			connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				info = connectivity.getActiveNetworkInfo();
			}
		} catch (Exception e) {
		}

		return info == null || !info.isConnected();
	}

}
