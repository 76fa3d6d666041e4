package com.calravio.bollecommon.FacebookConnect;

import android.content.Context;
import android.content.SharedPreferences.Editor;

/**
 * Keeps the Facebook session in the app's shared preferences.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";

	public static void clear(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Clears every entry in the "facebook-session" file. commit writes it synchronously.
		editor.clear();
		editor.commit();
	}
}
