package com.calravio.bollecommon.FacebookConnect;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.IOException;

/**
 * A request listener that only logs failures; subclasses handle the response in onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	/**
	 * Errors go only to the log under the tag "Facebook". The state argument is unused and no
	 * listener is told.
	 */
	public void onFacebookError(FacebookError e, final Object state) {
		Log.e("Facebook", e.getMessage());
	}

	public void onIOException(IOException e, final Object state) {
		Log.e("Facebook", e.getMessage());
	}
}
