/* Stand-in for OpenIAB's purchase record: the SKU that was bought. */
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
