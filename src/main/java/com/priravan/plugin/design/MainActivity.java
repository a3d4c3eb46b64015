/*
 * Receives calls from the host SDK and forwards them to the AdsAnalyzer singleton. setParams must
 * run first: it keeps the layout-inflater class in the static sdkClass, reads isAllowAnalyzeAds
 * from params and DEBUG_SERVER from the log class by reflection, and passes these to init. The
 * other calls then queue records, retry, start, stop or export the key map, and onDestroy releases
 * the analyzer and clears sdkClass.
 */
package com.priravan.plugin.design;

import com.priravan.market.util.DeSign;
import com.priravan.plugin.framework.BySDKLibInvoke;

import org.json.JSONArray;

import unnamed.AdsAnalyzer;
import unnamed.AdsLog;
import unnamed.BaseActivity;
import unnamed.Reflect;

public class MainActivity extends BaseActivity {

	

	/**
	 * Set by setParams and cleared by onDestroy; s() calls static s methods on it.
	 */
	public static Class sdkClass;

	@BySDKLibInvoke
	public void setParams(Object params, Object settings,
			Object httpProvider, Object apkinfo, Class cls_MyLayoutInflater,
			Class cls_MyLog, boolean debug) {

		// The shorter overload passes no ignore-package object, saved keymap or cache helper
		// class.
		setParams(params, settings, httpProvider, apkinfo, null, null,
				cls_MyLayoutInflater, cls_MyLog, null, debug);

	}

	@BySDKLibInvoke
	public void setParams(Object params, Object settings,
			Object httpProvider, Object apkinfo, Object lastIgnorePkg,
			Object lastKeymap, Class cls_MyLayoutInflater,
			Class cls_MyLog, Class cls_TableCacheHelper, boolean debug) {

		sdkClass = cls_MyLayoutInflater;
		AdsLog.setDebug(debug);
		// Reflect returns null when the call fails, and unboxing that null throws
		// NullPointerException out of setParams before init runs.
		boolean canAnalyze = (Boolean) Reflect.invokeMethod(boolean.class,
				params.getClass(), "isAllowAnalyzeAds", null, params, null);

		// lastKeymap, as returned earlier by getAdsKeymap, seeds the deduplication keys; a false
		// canAnalyze makes init leave periodic posting off until startPostAds.
		AdsAnalyzer.getInstance(getContext()).init(httpProvider, settings,
				lastKeymap, cls_TableCacheHelper,
				(Boolean) Reflect.getStaticField(cls_MyLog, "DEBUG_SERVER",
						null, false), canAnalyze);

	}

	@BySDKLibInvoke
	public void addAdsInfo(JSONArray arr, int action) {
		AdsAnalyzer.getInstance(getContext()).addRecord(arr, action);
	}

	@BySDKLibInvoke
	public void retryPostAdsInfos() {
		AdsAnalyzer.getInstance(getContext()).retryPending();
	}

	@BySDKLibInvoke
	public String getDSignStr() {
		DeSign sign = new DeSign();
		// Null when the native library or its call fails.
		return sign.getSignature(mContext);

	}

	@BySDKLibInvoke
	public Object getAdsKeymap() {
		return AdsAnalyzer.getInstance(getContext()).getKeymap();
	}

	@BySDKLibInvoke
	public void stopPostAds() {
		AdsAnalyzer.getInstance(getContext()).stop();

	}

	@BySDKLibInvoke
	public void startPostAds() {
		AdsAnalyzer.getInstance(getContext()).start();

	}

	@BySDKLibInvoke
	public static String s() {
		Class cls = sdkClass;
		AdsLog.debug(" reflect MainActivity s clazz " + cls);
		String sn = "";
		if (cls != null) {

			// This result is only logged; the value returned comes from the three-argument
			// overload below, with null turned into an empty string.
			sn = (String) Reflect.invokeStaticMethod(String.class, cls, "s", null,
					null);
			AdsLog.debug(" reflect sn " + sn);

			sn = (String) Reflect.invokeStaticMethod(String.class, cls, "s",
					new Class[] { String.class, int.class, boolean.class },
					new Object[] { "", 1, true });

			AdsLog.debug(" reflect again sn " + sn);
			sn = sn != null ? sn : "";

		} else {
			// Reached before setParams or after onDestroy, when no class is set.
			sn = "unkown";
		}

		return sn;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AdsAnalyzer.getInstance(getContext()).release();
		sdkClass = null;

	}

}
