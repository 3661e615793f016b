/* Stand-in for OpenIAB's inventory: the purchases of the SKUs that the store holds as paid. */
package org.onepf.oms.appstore.googleUtils;

import java.util.Set;

public class Inventory {
	private final Set<String> owned;

	public Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public Purchase getPurchase(String sku) {
		return owned.contains(sku) ? new Purchase(sku) : null;
	}
}
