/*
 * Loads the native library design_az2 and exposes its two calls; getSignature wraps the first so
 * that any error, a failed native link included, yields null.
 */
package com.priravan.market.util;

import android.content.Context;

import unnamed.DebugLog;

public class DeSign {

	static {
		System.loadLibrary("design_az2");
	}

	public native String stringFromJNI(Context context);

	public native String encryptString(Context mContext, byte[] bytes);

	/**
	 * 获取签名
	 */
	public final String getSignature(Context context) {

		String sign = null;
		try {
			sign = stringFromJNI(context);
		} catch (Throwable e) {
			DebugLog.logError(e);
			sign = null;
		}
		return sign;
	}
}
