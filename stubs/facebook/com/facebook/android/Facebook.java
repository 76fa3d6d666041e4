// Stand-in for the Facebook Android SDK's sign-in/upload service, which can't be reached here.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Signs in at once: authorize() answers its listener with onComplete.
 */
public class Facebook {

	Context context;

	/**
	 * A null appId is accepted, unlike the SDK, which throws.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		context = activity;
		listener.onComplete(new Bundle());
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
