/*
 * Checks DoodleCarRace's start, lifecycle, ads, exit and purchases by comparing the log lines that
 * the stub SDKs write under their own tags. Before each test, the private static flags are reset
 * by reflection and the stub store's paid set is emptied. start builds a fully set-up activity,
 * and idle runs the main-thread tasks through which the stubs deliver ad loads, ad closes and
 * store answers. logs and idle are package-level, so the other tests reuse them.
 */
package com.norlanex.doodlecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, lifecycle, ads, exit and purchases, through DoodleCarRace as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class DoodleCarRaceTest {
	private static final String REMOVE_ADS = "com.doodlecar.removeads";
	/**
	 * These are the messages Unity's receiver gets for a purchase the game reports as succeeded or
	 * failed.
	 */
	private static final String TRUE = "UnitySendMessage ExternalInterfaceHandler.Receiver true";
	private static final String FALSE = "UnitySendMessage ExternalInterfaceHandler.Receiver false";

	@Before
	public void startWithNothingOwned() throws Exception {
		// These statics outlive an activity, so each test starts from a fresh install's state.
		setStatic("isFull", false);
		setStatic("isBillingSupported", false);
		// paid is static in the stub store and is shared by every test, so after this each
		// purchase fails unless the test adds its SKU.
		OpenIabHelper.paid.clear();
	}

	private static void setStatic(String name, boolean value) throws Exception {
		Field field = DoodleCarRace.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
				.collect(Collectors.toList());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DoodleCarRace start() {
		return Robolectric.buildActivity(DoodleCarRace.class).setup().get();
	}

	@Test
	public void startPutsUnityInTheGameViewAndLoadsAds() {
		DoodleCarRace game = start();

		FrameLayout gameView = game.findViewById(R.id.game_view);
		assertTrue(gameView.getChildAt(0) instanceof UnityPlayer);
		assertEquals(View.VISIBLE, game.findViewById(R.id.adViewBottom).getVisibility());
		// The expected lists are exact: one banner load, plus one interstitial load after its unit
		// id is set.
		assertEquals(List.of("loadAd"), logs("AdView"));
		assertEquals(List.of("setAdUnitId interstitial_unit", "loadAd"), logs("InterstitialAd"));
	}

	@Test
	public void lifecycleReachesUnity() {
		ActivityController<DoodleCarRace> controller = Robolectric.buildActivity(DoodleCarRace.class)
				.setup();
		DoodleCarRace game = controller.get();

		game.onWindowFocusChanged(true);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		game.onConfigurationChanged(new Configuration());
		controller.pause().resume();
		game.finish();
		controller.pause().stop().destroy();

		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
				game.getWindow().getDecorView().getSystemUiVisibility());
		// The expected list fixes the order of every Unity call, so an added, missing or moved
		// call fails the test.
		assertEquals(List.of("init gles_mode=1", "resume", "windowFocusChanged true", "onKeyDown 4",
				"onKeyUp 4", "configurationChanged", "pause", "resume", "pause", "quit", "quit"),
				logs("UnityPlayer"));
		assertEquals(List.of("activityStart", "activityStop"), logs("EasyTracker"));
		assertEquals(2, logs("AppEventsLogger").size());
	}

	@Test
	public void interstitialShowsWhenLoadedAndClosingLoadsTheNext() {
		DoodleCarRace game = start();

		// idle runs the stub's posted load, then the posted close, and the test expects a new load
		// after that close.
		DoodleCarRace.showIntrestitial(game);
		idle();

		assertEquals(List.of("setAdUnitId interstitial_unit", "loadAd", "show", "closed by the user",
				"loadAd"), logs("InterstitialAd"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void resumeShowsAnAdOnlyMoreThan30sAfterTheLastOneAndWithoutRemoveAds() throws Exception {
		ActivityController<DoodleCarRace> controller = Robolectric.buildActivity(DoodleCarRace.class)
				.setup();
		Field resumeTime = DoodleCarRace.class.getDeclaredField("resumeTime");
		resumeTime.setAccessible(true);

		// A last ad 20 s ago is under the 30 s gap, so no show is expected; the next resume, at 45
		// s, has remove-ads owned, so none is expected either.
		resumeTime.set(controller.get(), System.currentTimeMillis() - 20000);
		controller.pause().resume();
		setStatic("isFull", true);
		resumeTime.set(controller.get(), System.currentTimeMillis() - 45000);
		controller.pause().resume();
		// This waits 3.3 s of real time before checking that neither resume showed an ad.
		Thread.sleep(3300);
		idle();
		assertFalse(logs("InterstitialAd").contains("show"));

		setStatic("isFull", false);
		resumeTime.set(controller.get(), System.currentTimeMillis() - 45000);
		controller.pause().resume();
		// The timer runs in real time: wait for it, however busy the machine is.
		for (int i = 0; i < 100 && !logs("InterstitialAd").contains("show"); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(logs("InterstitialAd").contains("show"));
	}

	@Test
	public void exitShowsTheAdOncePerLaunchAndFinishesWhenItCloses() {
		DoodleCarRace game = start();
		DoodleCarRace.showExitPopup(game);
		// The game does not finish at once, because it waits for the interstitial's posted close,
		// which idle then runs.
		assertFalse(game.isFinishing());
		idle();
		assertTrue(game.isFinishing());

		// A second request finishes at once, without another ad.
		DoodleCarRace.showExitPopup(game);
		assertEquals(1, logs("InterstitialAd").stream().filter("show"::equals).count());

		// The game launched again shows the ad again.
		DoodleCarRace again = start();
		DoodleCarRace.showExitPopup(again);
		assertFalse(again.isFinishing());
		assertEquals(2, logs("InterstitialAd").stream().filter("show"::equals).count());

		// A request with no ad loaded finishes at once.
		DoodleCarRace unloaded = Robolectric.buildActivity(DoodleCarRace.class).create().get();
		DoodleCarRace.showExitPopup(unloaded);
		assertTrue(unloaded.isFinishing());
	}

	@Test
	public void unpaidPurchaseReportsFalse() {
		DoodleCarRace game = start();

		// This SKU is not in paid, so the stub store answers failure.
		DoodleCarRace.purchaseItem("com.doodlecar.coinspack1000", game);
		idle();

		assertEquals(List.of(FALSE), unityMessages());
	}

	@Test
	public void removeAdsBoughtReportsTrueThenOwnedAndExitsAtOnce() {
		DoodleCarRace game = start();
		// The SKU is added after start, so the first request goes through the store's purchase
		// flow; the second is expected to be answered as already owned, with a toast and without a
		// second launchPurchaseFlow.
		OpenIabHelper.paid.add(REMOVE_ADS);

		DoodleCarRace.purchaseItem(REMOVE_ADS, game);
		idle();
		DoodleCarRace.purchaseItem(REMOVE_ADS, game);
		idle();

		assertEquals(List.of(TRUE, TRUE), unityMessages());
		assertEquals("You already owned this item", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("launchPurchaseFlow " + REMOVE_ADS), logs("OpenIabHelper"));
		DoodleCarRace.showExitPopup(game);
		assertTrue(game.isFinishing());
		assertFalse(logs("InterstitialAd").contains("show"));
	}

	@Test
	public void coinPackIsConsumedThenReportsTrue() {
		DoodleCarRace game = start();
		OpenIabHelper.paid.add("com.doodlecar.coinspack3000");

		DoodleCarRace.purchaseItem("com.doodlecar.coinspack3000", game);
		idle();

		// The stub's consumeAsync removes the SKU from paid, so an empty set shows that the pack
		// was consumed.
		assertTrue(OpenIabHelper.paid.isEmpty());
		assertEquals(List.of(TRUE), unityMessages());
	}

	@Test
	public void purchaseBeforeBillingIsSetUpShowsAToast() {
		// With create only and no idle, the billing setup answer has not arrived, and
		// isBillingSupported is still false from the reset.
		DoodleCarRace game = Robolectric.buildActivity(DoodleCarRace.class).create().get();

		DoodleCarRace.purchaseItem("com.doodlecar.coinspack1000", game);

		assertEquals("Inapp Billing is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("OpenIabHelper").isEmpty());
	}

	@Test
	public void restoreFindsRemoveAdsAndNoAdLoadsOnTheNextStart() {
		// Paid before start, so the game's inventory check at start finds remove-ads; clearing the
		// log drops that first start's ad loads.
		OpenIabHelper.paid.add(REMOVE_ADS);
		ActivityController<DoodleCarRace> controller = Robolectric.buildActivity(DoodleCarRace.class)
				.setup();
		ShadowLog.clear();

		controller.pause().stop().restart();
		DoodleCarRace.showIntrestitial(controller.get());

		assertTrue(logs("AdView").isEmpty());
		assertTrue(logs("InterstitialAd").isEmpty());
	}

	private static List<String> unityMessages() {
		return logs("UnityPlayer").stream().filter(msg -> msg.startsWith("UnitySendMessage"))
				.collect(Collectors.toList());
	}
}
