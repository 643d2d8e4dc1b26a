/*
 * Reads and writes the app's small persistent settings, all held in one private SharedPreferences
 * file named by PreferenceKeys.RIPPLE_PREF. Each setter opens that file, puts a single value under
 * a key from PreferenceKeys and commits, and its matching getter reads the same key back with a
 * fixed default, so a read before any write returns that default. Some accessors are static and
 * others are instance methods, so the latter need a RipplePref object, though the object itself
 * holds no state. A few getters return constant text that is never stored.
 */
package com.LantaVex.Ripple.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.parse.ParseUser;

public class RipplePref {

	/**
	 * Key names inside the preferences file; a setter and its getter must use the same key and the
	 * same value type, because reading a key with a different type than it was written with throws
	 * ClassCastException.
	 */
	public class PreferenceKeys {

		
		/**
		 * Name of the preferences file itself, not a key stored inside it.
		 */
		public static final String RIPPLE_PREF = "ripple_pref";
		public static final String SHARERIPPLE_TEXT = "share_Ripple_Text";
		public static final String DEFAULT_RIPPLE = "default_Ripple_String";
		public static final String FIRST_EXP = "first_exp";
		public static final String FIRST_SPREAD = "first_spread";
		/**
		 * Key for the integer written by setsentFirstRipple and read by getsentFirstRipple.
		 */
		public static final String FIRST_RIPPLE_CHECK = "1";
		public static final String LAST_DATA_CHACHED="last_data_chached";
		public static final String NO_PENDING = "no_pending";
		public static final String POINT_PROG = "point_prog";
		public static final String SHOW_POINT_PROG = "show_point_prog";
		public static final String FIRST_DISMISS = "first_dismiss";
		public static final String UPDATE_INTERVAL = "update_interval";

		

	}
	/**
	 * commit blocks until the value is written, so a later read in the same process sees the new
	 * flag.
	 */
	public void setFirstExp(Context context, boolean first) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putBoolean(PreferenceKeys.FIRST_EXP, first);
		editor.commit();

	}

	/**
	 * Returns false both when the flag was never stored and when getting the preferences throws,
	 * since the catch leaves the initial false in place.
	 */
	public boolean getFirstExp(Context context) {
		boolean setFirst = false;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			setFirst = sp.getBoolean(PreferenceKeys.FIRST_EXP, false);
		} catch (Exception e) {
		}

		return setFirst;
	}

	public static void setFirstSpread(Context context, boolean first) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putBoolean(PreferenceKeys.FIRST_SPREAD, first);
		editor.commit();

	}

	/**
	 * Defaults to true, unlike getFirstExp, both for an absent key and a failed read, so callers
	 * see true until setFirstSpread stores false.
	 */
	public static boolean getIsFirstSpread(Context context) {
		boolean setFirst = true;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			setFirst = sp.getBoolean(PreferenceKeys.FIRST_SPREAD, true);
		} catch (Exception e) {
		}

		return setFirst;
	}
	public static void setFirstDismiss(Context context, boolean first) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putBoolean(PreferenceKeys.FIRST_DISMISS, first);
		editor.commit();

	}

	/**
	 * Same pattern as getIsFirstSpread: true until setFirstDismiss stores false, and true again if
	 * the read throws.
	 */
	public static boolean getIsFirstDismiss(Context context) {
		boolean setFirst = true;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			setFirst = sp.getBoolean(PreferenceKeys.FIRST_DISMISS, true);
		} catch (Exception e) {
		}

		return setFirst;
	}
	public static void setPointProg(Context context, int pointprog) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putInt(PreferenceKeys.POINT_PROG, pointprog);
		editor.commit();

	}

	/**
	 * Returns 0 when nothing is stored and when the read throws, so a stored 0 and an absent value
	 * look the same to callers.
	 */
	public static int getPointProg(Context context) {
		int progress = 0;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			progress = sp.getInt(PreferenceKeys.POINT_PROG, 0);
		} catch (Exception e) {
		}
		return progress;
	}
	public static void setShowPointProg(Context context, boolean show) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putBoolean(PreferenceKeys.SHOW_POINT_PROG, show);
		editor.commit();

	}

	/**
	 * Defaults to true, so the point progress counts as shown until setShowPointProg stores false.
	 */
	public static boolean getShowPointProg(Context context) {
		boolean shouldShow = true;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			shouldShow = sp.getBoolean(PreferenceKeys.SHOW_POINT_PROG, true);
		} catch (Exception e) {
		}

		return shouldShow;
	}
	public static void setLastDataChached(Context context, long last) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putLong(PreferenceKeys.LAST_DATA_CHACHED, last);
		editor.commit();

	}

	/**
	 * A result of 0 means either that nothing was stored or that the read threw.
	 */
	public static long getLastDataChached(Context context) {
		long last = 0;
		try {
			final SharedPreferences sp = context.getSharedPreferences(
					PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
			last = sp.getLong(PreferenceKeys.LAST_DATA_CHACHED, 0);
		} catch (Exception e) {
		}
		return last;
	}
	/**
	 * Instance method even though its getter is static; the stored text replaces the fallback
	 * message that getdefaultNoPendingRippleString returns.
	 */
	public void setdefaultNoPendingRippleString(Context context,
			String defaultRipple) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putString(PreferenceKeys.NO_PENDING, defaultRipple);
		editor.commit();
	}

	/**
	 * Has no try/catch, so errors from the preferences call reach the caller; with no stored value
	 * it returns the built-in no-new-ripples message.
	 */
	public static String getdefaultNoPendingRippleString(Context context) {
		String return_str;
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		return_str = sp.getString(PreferenceKeys.NO_PENDING,
				"You have no new ripples");
		return return_str;
	}
	/**
	 * Returns constant text with no preference lookup, so there is no matching setter.
	 */
	public static String getDefaultNoTopRipples() {
		String return_str;
		return_str = "Refresh to see trending ripples!";
		return return_str;
	}
	public static String getDefaultNoFollowingRipples() {
		String return_str;
		return_str = "You are not following anyone. Search for people to follow.";
		return return_str;
	}
	public void setdefaultRippleString(Context context, String defaultRipple) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putString(PreferenceKeys.DEFAULT_RIPPLE, defaultRipple);
		editor.commit();

	}

	/**
	 * Returns an empty string, not null, when nothing has been stored.
	 */
	public String getdefaultRippleString(Context context) {
		String return_str;
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		return_str = sp.getString(PreferenceKeys.DEFAULT_RIPPLE, "");
		return return_str;
	}

	public void setshareRippleText(Context context, String sharetext) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putString(PreferenceKeys.SHARERIPPLE_TEXT, sharetext);
		editor.commit();

	}

	/**
	 * Builds the message on each call with the current Parse user's username placed in quotes;
	 * ParseUser.getCurrentUser returns null when nobody is signed in, so this needs a signed-in
	 * user or it throws NullPointerException.
	 */
	public String getshareRippleText(Context context,int points) {
		String return_str;
		return_str = "Hey, I just downloaded the app Ripple and you should also try it out! Use my referral code " + "\"" + ParseUser.getCurrentUser().getUsername().toString() + "\" to get 200 points when you sign in. Download it on the iOS or Google Play store, or at www.sample-app.example";
		return return_str;
	}
	/**
	 * The interval is kept as text, not a number; getUpdateInterval hands it back unchanged, or an
	 * empty string when unset.
	 */
	public void setUpdateInterval(Context context, String  intervalTime) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putString(PreferenceKeys.UPDATE_INTERVAL, intervalTime);
		editor.commit();

	}

	public String  getUpdateInterval(Context context) {
		String return_str = null;
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		return_str = sp.getString(PreferenceKeys.UPDATE_INTERVAL, "");
		return return_str;
	}
	/**
	 * putInt takes an int, so the Integer argument is unboxed and passing null throws
	 * NullPointerException.
	 */
	public void setsentFirstRipple(Context context, Integer value) {
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		final Editor editor = sp.edit();
		editor.putInt(PreferenceKeys.FIRST_RIPPLE_CHECK,value);
		editor.commit();

	}

	/**
	 * Returns 1 when the key is absent; the initial 1 in the local is overwritten by getInt on
	 * every path that does not throw.
	 */
	public Integer getsentFirstRipple(Context context) {
		Integer return_str = 1;
		final SharedPreferences sp = context.getSharedPreferences(
				PreferenceKeys.RIPPLE_PREF, Context.MODE_PRIVATE);
		return_str =sp.getInt(PreferenceKeys.FIRST_RIPPLE_CHECK,1);
		return return_str;
	}
}
