/*
 * Stand-in for Play Games: scores and unlocks are logged, and each screen is a plain Intent.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static class Leaderboards {
		/**
		 * The client is ignored and the score is only logged, whereas Play Games sends it through
		 * the signed-in client.
		 */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra(
					"leaderboardId", leaderboardId);
		}
	}

	public static class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			Log.i("Games", "unlock " + id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}
}
