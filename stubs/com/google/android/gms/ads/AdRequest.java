/* Stand-in for the ads SDK's request: it carries nothing, as the game asks for no targeting. */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
