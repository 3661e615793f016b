/*
 * Stand-in for OpenIAB and the store behind it. It connects to the Google store when it was
 * given that store's key. The store answers unpaid: every purchase fails unless the SKU is in
 * paid, which only a test's own call fills. Answers come on the main thread.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
	private static final String STORE = "com.google.play";
	/** SKUs that the store holds as paid and not yet consumed. */
	public static final Set<String> paid = new HashSet<String>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private final boolean hasKey;

	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
		hasKey = storeKeys.containsKey(STORE);
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		main.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(hasKey));
			}
		});
	}

	public String getConnectedAppstoreName() {
		return STORE;
	}

	public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory(new HashSet<String>(paid));
		main.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(true), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
		Log.i("OpenIabHelper", "launchPurchaseFlow " + sku);
		final boolean success = paid.contains(sku);
		main.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(success),
						success ? new Purchase(sku) : null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase,
			final IabHelper.OnConsumeFinishedListener listener) {
		final boolean success = paid.remove(purchase.getSku());
		main.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(success));
			}
		});
	}

	/** Releases the store connection; the stand-in holds none, so it only logs the call. */
	public void dispose() {
		Log.i("OpenIabHelper", "dispose");
	}

	/** The stand-in's flow needs no activity result, so it claims none. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
