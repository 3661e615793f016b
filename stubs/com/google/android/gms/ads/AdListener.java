package com.google.android.gms.ads;

/** Stand-in for the ads SDK's listener: both events default to doing nothing. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
