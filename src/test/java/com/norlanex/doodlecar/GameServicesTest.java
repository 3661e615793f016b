/*
 * Checks scores, achievements and their screens through the sign-in stub, which starts signed out
 * and signs in on beginUserInitiatedSignIn, and the Games stub, which logs each upload. JUnit
 * creates a new instance per test, so each test gets its own fully set-up activity. Signed out,
 * results are expected in the GameServices preferences; at sign-in, the uploads are expected in
 * the Games log.
 */
package com.norlanex.doodlecar;

import static com.norlanex.doodlecar.DoodleCarRaceTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Scores, achievements, their screens, sign-in and sync, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	private static final String BOARD = "leaderboard_high_score";
	private static final String TRAVELLER = "achievement_traveller";

	private final DoodleCarRace game = Robolectric.buildActivity(DoodleCarRace.class).setup().get();

	@Test
	public void signedOutKeepsTheBestScoreAndAchievementsInPreferences() {
		DoodleCarRace.submitScore(BOARD, 120, game);
		// The lower 80 comes after 120, and the test expects 120 kept, so a stored best is
		// replaced only by a higher score.
		DoodleCarRace.submitScore(BOARD, 80, game);
		DoodleCarRace.unlockAchievement(TRAVELLER, game);

		SharedPreferences preferences = game.getSharedPreferences("GameServices", Context.MODE_PRIVATE);
		assertEquals(120, preferences.getInt(BOARD, 0));
		assertTrue(preferences.getBoolean(TRAVELLER, false));
		assertTrue(logs("Games").isEmpty());
	}

	@Test
	public void signInFromTheLeaderboardsUploadsWhatWasStoredSinceTheLastUpload() {
		DoodleCarRace.submitScore(BOARD, 120, game);
		DoodleCarRace.unlockAchievement(TRAVELLER, game);
		// The expected upload log below has the traveller unlock but not this id.
		DoodleCarRace.unlockAchievement("achievement_not_synced", game);

		DoodleCarRace.showLeaderBoards(game);
		// Signed out, the leaderboard request is expected to sign in and upload rather than open a
		// screen.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(List.of("submitScore " + BOARD + " 120", "unlock " + TRAVELLER), logs("Games"));

		ShadowLog.clear();
		// A second sign-in with nothing stored since the last upload is expected to upload
		// nothing.
		game.beginUserInitiatedSignIn();
		assertTrue(logs("Games").isEmpty());

		// The next launch starts signed out: a score stored then goes up at its sign-in.
		DoodleCarRace next = Robolectric.buildActivity(DoodleCarRace.class).setup().get();
		DoodleCarRace.submitScore(BOARD, 150, next);
		next.beginUserInitiatedSignIn();
		assertEquals(List.of("submitScore " + BOARD + " 150", "unlock " + TRAVELLER), logs("Games"));
	}

	@Test
	public void signedInCallsReachGamesAndOpenTheScreens() {
		game.beginUserInitiatedSignIn();
		ShadowLog.clear();

		DoodleCarRace.submitScore("any_board", 50, game);
		DoodleCarRace.unlockAchievement(TRAVELLER, game);
		DoodleCarRace.showLeaderBoards(game);
		DoodleCarRace.showAchievements(game);

		// any_board was passed, yet the expected upload names BOARD.
		assertEquals(List.of("submitScore " + BOARD + " 50", "unlock " + TRAVELLER), logs("Games"));
		// The newest screen comes first.
		IntentForResult achievements = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
		// Both screens are expected with request code 5001.
		assertEquals(5001, achievements.requestCode);
		IntentForResult leaderboard = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD", leaderboard.intent.getAction());
		assertEquals(5001, leaderboard.requestCode);
	}
}
