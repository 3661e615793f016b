/*
 * Stand-in for the Play Games base activity and its sign-in service. Nobody is signed in at
 * start; a sign-in that the player begins succeeds.
 */
package com.dumadu.google.playgames;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
	private GoogleApiClient client;

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	@Override
	protected void onStart() {
		super.onStart();
		if (client == null) {
			onSignInFailed();
		}
	}

	public void beginUserInitiatedSignIn() {
		Log.i("BaseGameActivity", "signed in");
		client = new GoogleApiClient();
		onSignInSucceeded();
	}

	public GoogleApiClient getApiClient() {
		return client;
	}
}
