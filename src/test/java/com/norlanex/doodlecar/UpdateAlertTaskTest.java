/*
 * Checks the update check by serving a listing file from a temporary folder through a local
 * MarketServer; the doodlecar.market system property points the game at that server. startListing
 * rewrites or deletes the listing, starts a new activity, runs the main looper and returns the
 * latest dialog. The dialog is expected only for a listing version newer than the installed one;
 * an equal or older version, or a 404, should show none.
 */
package com.norlanex.doodlecar;

import static com.norlanex.doodlecar.DoodleCarRaceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import market.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The update check that billing setup starts, against the market lookup stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAlertTaskTest {
	private File listing;
	private HttpServer market;
	private DoodleCarRace game;

	@Before
	public void startMarket() throws Exception {
		File listings = Files.createTempDirectory("listings").toFile();
		listing = new File(listings, "com.norlanex.doodlecar.json");
		// Port 0 lets the system choose a free port, which is read back on the next line.
		market = MarketServer.start(0, listings);
		System.setProperty("doodlecar.market", "http://127.0.0.1:" + market.getAddress().getPort());
		// The check's background work runs at once, so its dialog is there when the start ends.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopMarket() {
		market.stop(0);
	}

	private AlertDialog startListing(String json) throws Exception {
		// The file is deleted first, so a null listing makes the server answer 404.
		listing.delete();
		if (json != null) {
			Files.writeString(listing.toPath(), json);
		}
		game = Robolectric.buildActivity(DoodleCarRace.class).setup().get();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionOffersTheUpgrade() throws Exception {
		AlertDialog dialog = startListing(
				"{\"version\": \"1.1\", \"dialog\": {\"wbody\": \"line one<br/>line two\"}}");

		assertEquals("Upgrade Notice", shadowOf(dialog).getTitle());
		// The listing's <br/> is expected to show as a line break in the dialog.
		assertEquals("line one\nline two", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.norlanex.doodlecar",
				shadowOf(game).getNextStartedActivity().getDataString());

		// A listing with more parts than the installed 1.0.0 is newer too.
		dialog = startListing("{\"version\": \"1.0.0.1\", \"dialog\": {\"wbody\": \"fix\"}}");
		assertEquals("fix", shadowOf(dialog).getMessage());
	}

	@Test
	public void gameClosedBeforeTheLookupEndsShowsNoDialog() throws Exception {
		List<Runnable> lookups = new ArrayList<>();
		// Lookups are collected rather than run, so the background work only happens after the
		// game has finished.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		startListing("{\"version\": \"1.1\", \"dialog\": {\"wbody\": \"new\"}}");

		game.finish();
		lookups.forEach(Runnable::run);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void installedVersionOrNoListingShowsNoDialog() throws Exception {
		assertNull(startListing("{\"version\": \"1.0\", \"dialog\": {\"wbody\": \"same\"}}"));
		assertNull(startListing("{\"version\": \"0.9.5\", \"dialog\": {\"wbody\": \"older\"}}"));
		assertNull(startListing(null));
	}
}
