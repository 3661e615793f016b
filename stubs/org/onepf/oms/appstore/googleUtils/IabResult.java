package org.onepf.oms.appstore.googleUtils;

/** Stand-in for OpenIAB's result of a billing call: success or failure. */
public class IabResult {
	private final boolean success;

	public IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
