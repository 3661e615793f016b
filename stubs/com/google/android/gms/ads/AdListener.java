/* Stand-in for the ads SDK's listener: both events default to doing nothing. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
