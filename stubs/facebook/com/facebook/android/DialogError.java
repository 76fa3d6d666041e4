// Stand-in for the Facebook Android SDK's sign-in/upload service, which can't be reached here.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
