/*
 * Keeps a static registry of login listeners. Callers add and remove AuthListener instances, and
 * onLoginSuccess or onLoginError calls every registered listener in the order they were added.
 */
package com.calravio.bollecommon.FacebookConnect;

import java.util.LinkedList;

/**
 * Tells the registered listeners how a Facebook login ended.
 */
public class SessionEvents {

	/**
	 * One list is shared by the whole process. A listener added twice is called twice, and remove
	 * drops only its first copy.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
