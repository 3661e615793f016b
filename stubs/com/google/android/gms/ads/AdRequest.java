package com.google.android.gms.ads;

/** Stand-in for the ads SDK's request: it carries nothing, as the game asks for no targeting. */
public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
