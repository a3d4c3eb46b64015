/*
 * Drives MainActivity once as the host would, against the stub server. Its nested classes share no
 * supertype with MainActivityTest's, so setParams takes them as plain objects and classes. The run
 * posts records, stops timed posting, sends one post to a 404 path so it is cached, then retries
 * it on the right path.
 */
package com.priravan.plugin.design;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host SDK's part with the plainest host objects. Run it beside the stub
 * server: java stubs/AdsServer.java 8099 & mvn -q test -Dtest=HostExample -Dads.port=8099
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	public static class Params {
		public boolean isAllowAnalyzeAds() {
			return true;
		}
	}

	public static class Settings {
		/**
		 * Static and mutable so the run can switch every later post to a path the stub server
		 * answers with 404.
		 */
		static String path = "/post.php";

		public long getPostAdsInfoInterval() {
			return 1;
		}

		public String getPostAdsInfoUrl() {
			return "http://127.0.0.1:" + System.getProperty("ads.port", "8099") + path;
		}
	}

	public static class HttpProvider {
		public Object[] executeSimplePost(String url, String body) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			// Only the status code goes back, in the array's first slot; MainActivityTest shows a
			// 404 there sending the post into the cache file.
			return new Object[] { connection.getResponseCode() };
		}
	}

	public static class LayoutInflater {
		public static String s() {
			return "serial";
		}

		/**
		 * MainActivityTest sees MainActivity.s() give serial-1 with this class, so it is called
		 * with an empty prefix and kind 1.
		 */
		public static String s(String prefix, int kind, boolean full) {
			return prefix + "serial-" + kind;
		}
	}

	public static class Log {
		public static boolean DEBUG_SERVER = false;
	}

	public static class CacheHelper {
		public static String getCacheDirectory(Context context) {
			return context.getCacheDir().getPath();
		}
	}

	@Test
	public void run() throws Exception {
		MainActivity plugin = new MainActivity();
		plugin.onCreate(RuntimeEnvironment.getApplication());
		plugin.setParams(new Params(), new Settings(), new HttpProvider(), null, null, null,
				LayoutInflater.class, Log.class, CacheHelper.class, true);

		plugin.addAdsInfo(new JSONArray("[\"banner/_\\\\1\", 3, \"shown\"]"), 1);
		plugin.addAdsInfo(new JSONArray("[\"video/_\\\\2\", 4, \"shown\"]"), 1);
		// Same key as the first record, so it is sent only once.
		plugin.addAdsInfo(new JSONArray("[\"banner/_\\\\1\", 3, \"shown\"]"), 1);
		// Only two entries, so the plug-in ignores it.
		plugin.addAdsInfo(new JSONArray("[\"short/_\\\\3\", 5]"), 1);
		Thread.sleep(1500);
		// Kind 2 is posted at once, taking any still pending records along.
		plugin.addAdsInfo(new JSONArray("[\"app/_\\\\4\", 6, \"clicked\"]"), 2);
		Thread.sleep(500);

		System.out.println("getAdsKeymap: " + plugin.getAdsKeymap());
		System.out.println("s: " + MainActivity.s());
		System.out.println("getDSignStr: " + plugin.getDSignStr());
		plugin.stopPostAds();

		// A path the server doesn't serve: the post fails and lands in the cache file.
		Settings.path = "/missing.php";
		plugin.addAdsInfo(new JSONArray("[\"app/_\\\\5\", 7, \"installed\"]"), 3);
		Thread.sleep(500);
		File cache = new File(CacheHelper.getCacheDirectory(plugin.getContext()), ".DIA.list");
		System.out.println("cached after a failed post: " + cache.exists());
		Settings.path = "/post.php";
		// Posts the cached body again; the file is deleted once that post succeeds.
		plugin.retryPostAdsInfos();
		System.out.println("cached after retryPostAdsInfos: " + cache.exists());

		plugin.startPostAds();
		plugin.onDestroy();
	}
}
