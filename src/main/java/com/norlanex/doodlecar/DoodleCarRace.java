/*
 * Hosts the Unity game view in a full-screen activity and connects it to AdMob ads, in-app billing
 * and Google Play Games. onCreate builds the Unity player, banner and interstitial, starts billing
 * setup, and installs the static handler. The billing inventory query then sets the static isFull
 * flag when remove-ads is owned. The public static methods take an Activity and rely on static
 * fields set here (handler, billingHelper, gamesClient, isFull, isBillingSupported), so onCreate
 * must have run before any of them is called. Purchase outcomes go back to the game through
 * UnitySendMessage as "true" or "false", while scores and achievements go to Play Games when
 * signed in and are otherwise kept in the "GameServices" preferences until the next sign-in.
 */
package com.norlanex.doodlecar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dumadu.google.playgames.BaseGameActivity;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Extends BaseGameActivity, whose sign-in callbacks, getApiClient and beginUserInitiatedSignIn are
 * used below.
 */
public class DoodleCarRace extends BaseGameActivity {
	private UnityPlayer mUnityPlayer;
	private FrameLayout layout;

	/**
	 * Time in milliseconds of the last interstitial shown via SHOW_INTRESTITIAL or the resume
	 * timer; it stays 0 until then, which keeps onResume from scheduling an ad.
	 */
	private long resumeTime = 0;
	private InterstitialAd interstitial;
	private AdView banner;
	/**
	 * Static so the static entry points can reach it; each onCreate replaces it, so it posts to
	 * the most recently created activity.
	 */
	private static Handler handler;
	/**
	 * Text for the TOAST case, set just before each TOAST message is handled.
	 */
	private static String toastMsg;

	/**
	 * Values of Message.what that the handler switches on; they must stay distinct.
	 */
	private static final int SHOW_INTRESTITIAL = 2;
	private static final int SHOW_EXIT = 3;
	private static final int GOOGLE_LOGIN = 1;
	private static final int TOAST = 4;

	/**
	 * Non-null only after a successful sign-in and reset by a failed one; the static methods use
	 * it to choose between calling Play Games and storing progress locally.
	 */
	private static GoogleApiClient gamesClient;
	/**
	 * True once remove-ads is owned, set by the inventory query or a purchase; it stops ad loads,
	 * interstitial shows and the exit ad, and being static it lasts for the whole process.
	 */
	private static boolean isFull;
	/**
	 * Set when the exit interstitial is shown, so that closing that ad finishes the activity
	 * instead of loading the next ad. It belongs to this activity, so a relaunch starts without it.
	 */
	private boolean exit = false;

	/**
	 * Product IDs matched against purchase results: remove-ads stays owned, while the coin packs
	 * are consumed.
	 */
	private static final String REMOVE_ADS_SKU = "com.doodlecar.removeads";
	private static final String COINS_SKU_1000 = "com.doodlecar.coinspack1000";
	private static final String COINS_SKU_3000 = "com.doodlecar.coinspack3000";
	private static final String COINS_SKU_10000 = "com.doodlecar.coinspack10000";
	private static final String COINS_SKU_12000 = "com.doodlecar.coinspack12000";
	private static final String COINS_SKU_25000 = "com.doodlecar.coinspack25000";
	private static final String COINS_SKU_60000 = "com.doodlecar.coinspack60000";

	private static OpenIabHelper billingHelper;
	/**
	 * Set by the billing setup callback; until it reports, purchaseItem treats billing as
	 * unsupported.
	 */
	private static boolean isBillingSupported;
	/**
	 * Passed to OpenIabHelper as the key for the Google Play store.
	 */
	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAthlY1YeYUwVqoRswXfzEq6MbiTVha6Rjj7ijIBAfhB6KgIw0TZK77XE5hA/PXeuBWoh1G+TA4MwumsCHxG1hD5WEJQ3MP9f5O2y4T6HOecHplosIh4TWJl2gM6AzhWKVM+U/W7Dd4+KL4eATi9ZkIqpkkv87cWVZ3Fd2SXNw1lDBhxan5Xhy0LfROUr3tlFDvpWdXo/4skGTvloytkpcn4+14P3TcRhlfiv/yqcFgv4CmX4W0HaGya1mEGsIpMC7HtjGPgQe5+lRqtcNs5n0JAM4/xXK61VX7j1X1v9Hwbjl550Vqifa16+euJMsM54OkDo6T2XB6oczme55SHbbvwIDAQAB";

	/**
	 * Created on each qualifying resume and cancelled by its own task after the ad is shown.
	 */
	private Timer timer;

	/**
	 * Request code for the purchase flow; onActivityResult hands results to billingHelper so the
	 * purchase listener gets called.
	 */
	private static final int RC_INAPP = 20001;

	private View mDecorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unity_game_screen);

		this.layout = findViewById(R.id.game_view);
		this.banner = findViewById(R.id.adViewBottom);
		banner.setVisibility(View.VISIBLE);
		this.interstitial = new InterstitialAd(this);
		this.interstitial.setAdUnitId(getString(R.string.admob_interstitial));

		this.interstitial.setAdListener(new AdListener() {
			// If the network check fails here, nothing is loaded until the next onStart requests
			// an ad.
			public void onAdClosed() {
				if (exit) {
					finish();
				} else if (isNetworkAvailable()) {
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitial.loadAd(adRequest);
				}
			}
		});
		this.mUnityPlayer = new UnityPlayer(this);
		// Reads the GLES mode from the player's settings, defaulting to 1; 32-bit color is turned
		// off.
		int glesMode = this.mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		this.mUnityPlayer.init(glesMode, trueColor8888);
		this.layout.addView(this.mUnityPlayer.getView());
		mDecorView = getWindow().getDecorView();

		// Keys are looked up by store name, so only the Google Play store gets one here.
		Map<String, String> storeKeys = new HashMap<String, String>();
		storeKeys.put("com.google.play", base64EncodedPublicKey);

		billingHelper = new OpenIabHelper(this, storeKeys);
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				// On success, a Google Play connection also runs the update check, then owned
				// items are queried so isFull reflects an earlier remove-ads purchase.
				if (!result.isSuccess()) {
					isBillingSupported = false;
				} else {
					isBillingSupported = true;
					if (billingHelper.getConnectedAppstoreName().contains(
							"google")) {
						new UpdateAlertTask().execute(DoodleCarRace.this);
					}
					billingHelper.queryInventoryAsync(inventoryFinishedListener);
				}
			}
		});

		// Each case posts its work with runOnUiThread, so the action runs on the UI thread even
		// though the static methods call handleMessage directly on whatever thread calls them.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case GOOGLE_LOGIN:

					runOnUiThread(new Runnable() {
						public void run() {
							beginUserInitiatedSignIn();
						}
					});
					break;
				case SHOW_INTRESTITIAL:

					runOnUiThread(new Runnable() {
						public void run() {
							if (interstitial.isLoaded()) {
								// Records the show time that onResume measures its 30 s gap from;
								// nothing is recorded when no ad is loaded.
								resumeTime = Calendar.getInstance().getTimeInMillis();
								interstitial.show();
							}

						}
					});
					break;
				case SHOW_EXIT:
					runOnUiThread(new Runnable() {
						public void run() {
							// The first exit request with a loaded ad shows it and sets exit, so
							// onAdClosed finishes the activity; a second request, or no loaded ad,
							// finishes at once.
							if (!exit && interstitial.isLoaded()) {
								interstitial.show();
								exit = true;
							} else {
								finish();
							}

						}
					});
					break;

				case TOAST:
					runOnUiThread(new Runnable() {
						public void run() {

							Toast.makeText(DoodleCarRace.this, toastMsg,
									Toast.LENGTH_SHORT).show();
						}
					});

				default:
					break;
				}
			}
		};
		// The listener is only installed on KitKat and later, where immersive sticky mode exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			UiChangeListener();
		}

	}

	protected void onStart() {
		super.onStart();
		// Ads are requested on every start unless remove-ads is known to be owned; isFull comes
		// from an asynchronous inventory query, so an early start can still request them.
		if (!isFull) {
			banner.loadAd(new AdRequest.Builder().build());
			banner.setAdListener(new AdListener() {

				public void onAdLoaded() {
					banner.setVisibility(View.VISIBLE);
				}
			});
			interstitial.loadAd(new AdRequest.Builder().build());
		}

		// Paired with activityStop in onStop for analytics session tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}

	private static IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// Only the remove-ads purchase is checked here; coin packs are consumed after
			// purchase.
			if (!result.isFailure()) {
				Purchase removeAdsPurchase = inv.getPurchase(REMOVE_ADS_SKU);
				if (removeAdsPurchase != null) {
					isFull = true;

				}
			}
		}
	};
	/**
	 * Reports to the game right away for a failure or remove-ads, and only after consumption for
	 * coin packs; a successful purchase of any other SKU sends nothing.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// The failure check comes first, before info is dereferenced.
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler",
						"Receiver", "false");
			} else if (info.getSku().equals(REMOVE_ADS_SKU)) {

				isFull = true;
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler",
						"Receiver", "true");
			} else if (info.getSku().equals(COINS_SKU_1000)
					|| info.getSku().equals(COINS_SKU_3000)
					|| info.getSku().equals(COINS_SKU_10000)
					|| info.getSku().equals(COINS_SKU_12000)
					|| info.getSku().equals(COINS_SKU_25000)
					|| info.getSku().equals(COINS_SKU_60000)) {

				// Consuming lets the same coin pack be bought again; the game learns the outcome
				// from consumeFinishedListener.
				billingHelper.consumeAsync(info, consumeFinishedListener);

			}
		}

	};
	private static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// handle the successful consume
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler",
						"Receiver", "true");
			} else {
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler",
						"Receiver", "false");
			}

		}
	};

	@Override
	protected void onActivityResult(int request, int response, Intent data) {
		// Results go to billingHelper first; only requests it does not handle, such as the 5001
		// Play Games screens, reach the base class.
		if (!billingHelper.handleActivityResult(request, response, data)) {
			super.onActivityResult(request, response, data);
		}
	}

	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	protected void onPause() {
		super.onPause();
		this.mUnityPlayer.pause();
		// The Unity player is quit only when the activity is really finishing, not on an ordinary
		// pause.
		if (this.isFinishing()) {
			this.mUnityPlayer.quit();
		}

	}

	protected void onResume() {
		super.onResume();
		this.mUnityPlayer.resume();

		// Logs an app activation for Facebook app events on every resume.
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

		long curTime = Calendar.getInstance().getTimeInMillis();

		// Shows an ad 3 s after resume if more than 30 s have passed since the last one was shown,
		// unless remove-ads is owned. For an ad shown at 0 ms, a resume at 45000 ms schedules one
		// and a resume at 20000 ms does not. A resumeTime of 0 never triggers.
		if (!isFull && curTime - this.resumeTime > 30 * 1000 && this.resumeTime != 0) {

			// The task runs on the timer's thread, so showing the ad is posted to the UI thread.
			timer = new Timer();

			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							interstitial.show();
							timer.cancel();
						}
					});
				}
			}, 3000);
			// Updating here means the next resume must again come more than 30 s later to schedule
			// another ad.
			this.resumeTime = curTime;
		}

	}

	protected void onDestroy() {
		super.onDestroy();
		this.mUnityPlayer.quit();
		// Releases the billing connection along with the Unity player.
		billingHelper.dispose();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.mUnityPlayer.windowFocusChanged(hasFocus);

		// Re-applies immersive full-screen flags whenever focus returns, because dialogs and ads
		// can bring the system bars back.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mDecorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * Key events go to the Unity player, whose return value decides whether the event counts as
	 * handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.mUnityPlayer.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return this.mUnityPlayer.onKeyUp(keyCode, event);
	}

	@Override
	public void onSignInFailed() {
		// Clearing the client makes the static methods store progress locally again.
		DoodleCarRace.gamesClient = null;
	}

	/* Data Persistent Storage Starts Here */
	@Override
	public void onSignInSucceeded() {

		// Storing the client lets the static methods call Play Games directly from now on.
		DoodleCarRace.gamesClient = getApiClient();

		// The "sync" flag skips the upload of stored progress when nothing was stored since the
		// last one: storing a score or an achievement while signed out clears it.
		SharedPreferences preferences = getSharedPreferences("GameServices", MODE_PRIVATE);
		boolean sync = preferences.getBoolean("sync", false);
		if (!sync) {
			this.updateGameServices(preferences);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sync", true);
			editor.commit();
		}

	}

	public static void purchaseItem(String itemId, Activity activity) {

		// Owning remove-ads already reports success to the game and shows a toast, without
		// starting a new purchase.
		if (isFull && itemId.equals("com.doodlecar.removeads")) {
			UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver",
					"true");
			toastMsg = "You already owned this item";
			Message message = new Message();
			message.what = TOAST;
			handler.handleMessage(message);
			return;
		}
		// Otherwise, with billing unavailable, the game gets no result message, only a toast.
		if (isBillingSupported) {
			billingHelper.launchPurchaseFlow(activity, itemId, RC_INAPP,
					purchaseFinishedListener, null);
		}

		else {
			// TOAST

			toastMsg = "Inapp Billing is not supported";
			Message message = new Message();
			message.what = TOAST;
			handler.handleMessage(message);
		}
	}

	public static void restorePurchases(Activity activity) {

	}

	public static void submitScore(String leaderboardId, int score,
			Activity activity) {
		// Signed in, the score goes to the leaderboard named by the string resource; leaderboardId
		// is used only as the storage key when signed out.
		if (gamesClient != null) {
			Games.Leaderboards.submitScore(gamesClient,
					activity.getString(R.string.leaderboard_high_score), score);

		}

		else {
			SharedPreferences preferences = activity.getSharedPreferences(
					"GameServices", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// Keeps the best score: with 500 stored, a new 300 keeps 500 and a new 800 stores 800;
			// clearing sync makes the next sign-in upload it.
			editor.putInt(leaderboardId,
					Math.max(score, preferences.getInt(leaderboardId, 0)));
			editor.putBoolean("sync", false);
			editor.commit();
		}
	}

	public static void unlockAchievement(String id, Activity activity) {

		if (gamesClient != null) {
			Games.Achievements.unlock(gamesClient, id);

		}

		else {
			SharedPreferences preferences = activity.getSharedPreferences(
					"GameServices", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The achievement is stored under its id as a true flag for updateGameServices to
			// find.
			editor.putBoolean(id, true);
			editor.putBoolean("sync", false);
			editor.commit();
		}
	}

	public static void showLeaderBoards(Activity activity) {
		if (gamesClient != null) {
			// Opens the leaderboard screen with request code 5001.
			activity.startActivityForResult(Games.Leaderboards
					.getLeaderboardIntent(gamesClient,
							activity.getString(R.string.leaderboard_high_score)),
					5001);

		}

		else {
			// "GOOGLE_LOGIN"

			Message message = new Message();
			// When not signed in, the request starts sign-in instead of showing the screen.
			message.what = GOOGLE_LOGIN;
			handler.handleMessage(message);

		}
	}

	public static void showAchievements(Activity activity) {
		if (gamesClient != null) {
			activity.startActivityForResult(
					Games.Achievements.getAchievementsIntent(gamesClient), 5001);

		}

		else {
			// GOOGLE_LOGIN

			Message message = new Message();
			message.what = GOOGLE_LOGIN;
			handler.handleMessage(message);
		}
	}

	public static void showIntrestitial(Activity activity) {
		// Does nothing once remove-ads is owned.
		if (!isFull) {

			Message message = new Message();
			message.what = SHOW_INTRESTITIAL;
			handler.handleMessage(message);
		}

	}

	public static void showBanner(boolean top, Activity activity) {

	}

	public static void hideBanner(boolean top, Activity activity) {

	}

	public static void like(Activity activity) {

	}

	public static void follow(Activity activity) {

	}

	public static void moregames(Activity activity) {

	}

	public static void submitFlurryEvent(String msg, Activity activity) {

	}

	public static void showExitPopup(final Activity activity) {

		// With remove-ads owned there is no exit ad, so the activity finishes directly.
		if (!isFull) {
			Message message = new Message();
			message.what = SHOW_EXIT;
			handler.handleMessage(message);
		} else {
			activity.finish();
		}
	}

	public static void rateApplication(Activity activity) {

	}

	/**
	 * Uploads what was stored while signed out: the score saved under the leaderboard_high_score
	 * string as key, submitted even when it is 0, and each of the seven achievements whose flag is
	 * true. It only finds entries whose keys equal those resource strings.
	 */
	private void updateGameServices(SharedPreferences preferences) {
		Games.Leaderboards.submitScore(
				gamesClient,
				getString(R.string.leaderboard_high_score),
				preferences.getInt(getString(R.string.leaderboard_high_score),
						0));

		if (preferences.getBoolean(
				getString(R.string.achievement_doodle_starter), false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_doodle_starter));
		}

		if (preferences.getBoolean(getString(R.string.achievement_traveller),
				false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_traveller));
		}

		if (preferences.getBoolean(getString(R.string.achievement_doodle_racer),
				false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_doodle_racer));
		}

		if (preferences.getBoolean(
				getString(R.string.achievement_hillybilly_racer), false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_hillybilly_racer));
		}

		if (preferences.getBoolean(
				getString(R.string.achievement_smooth_operator), false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_smooth_operator));
		}

		if (preferences.getBoolean(
				getString(R.string.achievement_professional_doodler), false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_professional_doodler));
		}

		if (preferences.getBoolean(
				getString(R.string.achievement_extreme_racer), false)) {
			Games.Achievements.unlock(gamesClient,
					getString(R.string.achievement_extreme_racer));
		}
	}

	/* Data Persistent Storage Ends here */

	public boolean isNetworkAvailable() {
		// Returns true whenever getActiveNetworkInfo returns non-null.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Registers a listener on the decor view so immersive mode is restored whenever the system
	 * bars reappear.
	 */
	public void UiChangeListener() {
		final View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Re-enter immersive mode once the system bars become visible again.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

							decorView
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
											| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
											| View.SYSTEM_UI_FLAG_FULLSCREEN);
						}
					}
				});

	}
}
