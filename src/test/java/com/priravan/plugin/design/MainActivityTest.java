/*
 * Checks the plug-in's host-facing calls without a server: Recorder stands in for the host's HTTP
 * provider, keeping each post body and answering with a chosen status, and post() unpacks those
 * bodies into records. setUp clears AdsAnalyzer's static instance and builds a new plug-in, so
 * each test, and the second half of the keymap test, starts with nothing pending and no keys
 * recorded.
 */
package com.priravan.plugin.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdsAnalyzer;
import unnamed.Reflect;

/** The host's calls through MainActivity, with a recording http provider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	public static class Params {
		/**
		 * Static because start() hands the plug-in a new Params each time; set it before calling
		 * start.
		 */
		static boolean allow;

		public boolean isAllowAnalyzeAds() {
			return allow;
		}
	}

	public static class Recorder {
		/**
		 * Synchronized because posts arrive from the plug-in's own threads while the test polls
		 * the size.
		 */
		static final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		static int status;

		public Object[] executeSimplePost(String url, String body) {
			bodies.add(body);
			return new Object[] { status };
		}
	}

	public static class Hidden {
		/**
		 * Private, so the test reads it through Reflect.getStaticField with access asked for.
		 */
		private static Boolean DEBUG_SERVER = true;
	}

	private Application app;
	private MainActivity plugin;

	@Before
	public void setUp() throws Exception {
		Field self = AdsAnalyzer.class.getDeclaredField("mSelf");
		self.setAccessible(true);
		self.set(null, null); // a new process-wide collector for each test
		Recorder.bodies.clear();
		// Every test starts with posts succeeding; only the failure test sets 404.
		Recorder.status = 200;
		app = RuntimeEnvironment.getApplication();
		plugin = new MainActivity();
		plugin.onCreate(app);
	}

	@After
	public void tearDown() {
		plugin.onDestroy();
	}

	private void start(boolean allow, Object keymap) {
		Params.allow = allow;
		// The last argument is false here, unlike HostExample's true; keymap is null or a map
		// saved by getAdsKeymap.
		plugin.setParams(new Params(), new HostExample.Settings(), new Recorder(), null, null,
				keymap, HostExample.LayoutInflater.class, HostExample.Log.class,
				HostExample.CacheHelper.class, false);
	}

	private static JSONArray record(String key) {
		// The Java literal holds one backslash, so record("banner") gives ["banner/_\7", 3,
		// "shown"]; posts show its key as banner for kind 1 and whole for kind 2.
		return new JSONArray().put(key + "/_\\7").put(3).put("shown");
	}

	/** Waits for the n-th post and gives the records that its entries carry. */
	private static List<JSONArray> post(int n) throws Exception {
		// Polls up to 100 times 50 ms, five seconds; if the n-th post never comes, the get below
		// throws and the test fails.
		for (int i = 0; i < 100 && Recorder.bodies.size() < n; i++) {
			Thread.sleep(50);
		}
		List<JSONArray> records = new ArrayList<JSONArray>();
		JSONArray entries = new JSONObject(Recorder.bodies.get(n - 1)).getJSONArray("DATA");
		for (int i = 0; i < entries.length(); i++) {
			// Each entry is Base64 of gzip of a JSON object whose DATA array holds the records;
			// the \A delimiter reads the whole stream as one token.
			String payload = new Scanner(new GZIPInputStream(new ByteArrayInputStream(Base64
					.getDecoder().decode(entries.getString(i)))), "UTF-8").useDelimiter("\\A").next();
			JSONArray data = new JSONObject(payload).getJSONArray("DATA");
			for (int j = 0; j < data.length(); j++) {
				records.add(data.getJSONArray(j));
			}
		}
		return records;
	}

	@Test
	public void sIsUnkownWithoutHostClass() {
		// The expected string keeps the plug-in's spelling.
		assertEquals("unkown", MainActivity.s());
	}

	@Test
	public void getStaticFieldReadsAPrivateFieldWhenAskedForAccess() {
		assertEquals(true, Reflect.getStaticField(Hidden.class, "DEBUG_SERVER", null, true));
	}

	@Test
	public void getDSignStrGivesTheInstalledSignature() {
		// No signature is set before the shadow change, so null; after it the plug-in gives the
		// signature's hex string unchanged.
		assertNull(plugin.getDSignStr());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a1b2c") };
		assertEquals("0a1b2c", plugin.getDSignStr());
	}

	@Test
	public void timedPostSendsEachKeyOnceWithItsDisplayKey() throws Exception {
		start(true, null);
		plugin.addAdsInfo(record("banner"), 1);
		plugin.addAdsInfo(record("video"), 1);
		plugin.addAdsInfo(record("banner"), 1);
		// A key without the separator passes unchanged, while the repeated banner is dropped and
		// the order is kept.
		plugin.addAdsInfo(new JSONArray().put("plain").put(3).put("shown"), 1);
		List<JSONArray> records = post(1);
		assertEquals(3, records.size());
		assertEquals("[\"banner\",3,\"shown\"]", records.get(0).toString());
		assertEquals("video", records.get(1).getString(0));
		assertEquals("[\"plain\",3,\"shown\"]", records.get(2).toString());
	}

	@Test
	public void immediatePostTakesThePendingRecordsAlong() throws Exception {
		// With analysis not allowed, the kind 2 record posts at once and carries the pending kind
		// 1 record, shortened, ahead of itself.
		start(false, null);
		plugin.addAdsInfo(record("banner"), 1);
		plugin.addAdsInfo(record("click"), 2);
		List<JSONArray> records = post(1);
		assertEquals(2, records.size());
		assertEquals("banner", records.get(0).getString(0));
		assertEquals("click/_\\7", records.get(1).getString(0));
	}

	@Test
	public void failedPostIsCachedAndPostedAgainWhileOnline() throws Exception {
		Recorder.status = 404;
		start(false, null);
		plugin.addAdsInfo(record("click"), 3);
		post(1);
		File cache = new File(app.getCacheDir(), ".DIA.list");
		// The cache write can lag behind the recorded post, so wait for the file to fill.
		for (int i = 0; i < 100 && cache.length() == 0; i++) {
			Thread.sleep(50);
		}
		String cached = new Scanner(cache, "UTF-8").nextLine();
		assertEquals(new JSONObject(Recorder.bodies.get(0)).getJSONArray("DATA").getString(0), cached);

		Recorder.status = 200;
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the retry posts nothing and keeps the file.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		plugin.retryPostAdsInfos();
		assertEquals(1, Recorder.bodies.size());
		assertTrue(cache.exists());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		plugin.retryPostAdsInfos();
		assertEquals("click/_\\7", post(2).get(0).getString(0));
		assertFalse(cache.exists());
	}

	@Test
	public void stopAndStartTimedPosting() throws Exception {
		start(true, null);
		// Even with analysis allowed, nothing is posted in the next 1500 ms; only startPostAds
		// brings the post.
		plugin.addAdsInfo(null, 0);
		plugin.addAdsInfo(record("banner"), 1);
		Thread.sleep(1500);
		assertEquals(0, Recorder.bodies.size());

		plugin.startPostAds();
		assertEquals("banner", post(1).get(0).getString(0));

		plugin.stopPostAds();
		plugin.addAdsInfo(record("video"), 1);
		Thread.sleep(1500);
		assertEquals(1, Recorder.bodies.size());
	}

	@Test
	public void savedKeymapKeepsThoseKeysFromBeingRecordedAgain() throws Exception {
		start(false, null);
		plugin.addAdsInfo(record("banner"), 1);
		Map keymap = (Map) plugin.getAdsKeymap();
		// The saved key is the record's key joined with its second entry: banner/_\7 plus /_\3.
		assertEquals(Collections.singleton("banner/_\\7/_\\3"), keymap.keySet());

		// Clears the collector and makes a new plug-in, standing for the host's next run.
		setUp(); // the host's next run
		start(false, keymap);
		plugin.addAdsInfo(record("banner"), 1);
		plugin.addAdsInfo(record("click"), 2);
		List<JSONArray> records = post(1);
		assertEquals(1, records.size());
		assertEquals("click/_\\7", records.get(0).getString(0));
	}

	@Test
	public void sAsksTheHostClassAndOnDestroyForgetsItAndTheKeys() throws Exception {
		start(true, null);
		assertEquals("serial-1", MainActivity.s());
		plugin.addAdsInfo(record("banner"), 1);

		plugin.onDestroy();
		assertEquals("unkown", MainActivity.s());
		// onDestroy also drops the pending banner: nothing is posted after it.
		assertTrue(((Map) plugin.getAdsKeymap()).isEmpty());
		Thread.sleep(1500);
		assertEquals(0, Recorder.bodies.size());
	}

	@Test
	public void recordWithFewerThanThreeEntriesIsIgnored() throws Exception {
		start(false, null);
		// Two-entry records are neither keyed nor posted, whatever their kind; the later
		// three-entry kind 2 record posts alone.
		plugin.addAdsInfo(new JSONArray().put("banner/_\\7").put(3), 1);
		plugin.addAdsInfo(new JSONArray().put("click/_\\7").put(3), 2);
		assertTrue(((Map) plugin.getAdsKeymap()).isEmpty());
		plugin.addAdsInfo(record("video"), 2);
		List<JSONArray> records = post(1);
		assertEquals(1, records.size());
		assertEquals("video/_\\7", records.get(0).getString(0));
	}
}
