/*
 * Forwards messages to android.util.Log at five levels under one shared tag, gated by a single
 * compile-time debug switch.
 */
package com.mirivo.bgmaps.develop;

import android.util.Log;

public class K_log {
	/**
	 * Constant true, so every call currently logs.
	 */
	private static final boolean isDebug = true;

	public static void i(String sMessage) {
		if (isDebug)
			Log.i("BGMAPS", sMessage);
	}

	public static void e(String sMessage) {
		if (isDebug)
			Log.e("BGMAPS", sMessage);
	}

	public static void v(String sMessage) {
		if (isDebug)
			Log.v("BGMAPS", sMessage);
	}

	public static void w(String sMessage) {
		if (isDebug)
			Log.w("BGMAPS", sMessage);
	}

	public static void d(String sMessage) {
		if (isDebug)
			Log.d("BGMAPS", sMessage);
	}
}
