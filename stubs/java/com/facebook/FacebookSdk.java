/*
 * Stand-in for the Facebook SDK (com.facebook.FacebookSdk): the app only calls sdkInitialize, which
 * here logs and does nothing else.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

	private static final String TAG = "FacebookSdk";

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
		Log.i(TAG, "sdkInitialize " + applicationContext.getPackageName());
	}
}
