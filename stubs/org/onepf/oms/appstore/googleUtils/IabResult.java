/* Stand-in for OpenIAB's result of a billing call: success or failure. */
package org.onepf.oms.appstore.googleUtils;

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
