/*
 * Runs a script of DoodleCarRace's static calls against a Robolectric-built activity and prints,
 * after each call, what the game visibly did. play reads the file named by the commands property,
 * and call finds the public static method by name and parameter count, then fills its arguments
 * from the words. report then runs the main looper and prints only what changed since the last
 * report: new log lines from the chosen tags, a toast, a started screen, a dialog, stored progress
 * and the finishing flag. The fields hold what report last printed, so it shows each change once.
 */
package com.norlanex.doodlecar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches DoodleCarRace as Android does, then plays the Unity scripts' part. It makes
 * each call of the file named by -Dcommands (a static method's name, then its arguments but the
 * Activity) and prints what came back.
 * Run: mvn -q test -Dtest=DoodleCarRaceExample -Dcommands=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class DoodleCarRaceExample {
	private DoodleCarRace game;
	private int logsSeen;
	private Toast toast;
	private AlertDialog dialog;
	private Map<String, ?> progress = Map.of();

	@Test
	public void play() throws Exception {
		// Background AsyncTask work runs inline on the calling thread, so any result it posts is
		// queued before report idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		game = Robolectric.buildActivity(DoodleCarRace.class).setup().get();
		System.out.println("> (start)");
		report();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			String[] words = line.trim().split("\\s+");
			// A blank line splits to a single empty word, so it is skipped without being echoed.
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			try {
				call(words);
			} catch (InvocationTargetException e) {
				System.out.println("  failed: " + e.getCause());
			} catch (IllegalArgumentException e) {
				// NumberFormatException is an IllegalArgumentException, so a non-number for an int
				// parameter lands here too, and report is skipped.
				System.out.println("  unknown call or wrong arguments: " + e.getMessage());
				continue;
			}
			report();
		}
	}

	private void call(String[] words) throws Exception {
		for (Method method : DoodleCarRace.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// The parameter count must equal the word count, name included, so one parameter is
			// taken to be the Activity: "submitScore leaderboard_high_score 120" is 3 words and
			// matches submitScore(String, int, Activity).
			if (!method.getName().equals(words[0]) || !Modifier.isStatic(method.getModifiers())
					|| types.length != words.length) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0, word = 1; i < types.length; i++) {
				if (types[i] == Activity.class) {
					args[i] = game;
				} else if (types[i] == int.class) {
					args[i] = Integer.parseInt(words[word++]);
				} else if (types[i] == boolean.class) {
					args[i] = Boolean.parseBoolean(words[word++]);
				} else {
					args[i] = words[word++];
				}
			}
			method.invoke(null, args);
			return;
		}
		throw new IllegalArgumentException(words[0] + " with " + (words.length - 1) + " arguments");
	}

	private void report() {
		// The stubs post their answers to the main thread, so those answers run here before
		// anything is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// logsSeen marks how many entries were already printed, so each line shows once.
		for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
			if (item.msg.startsWith("UnitySendMessage") || item.tag.equals("Games")
					|| item.tag.equals("BaseGameActivity")) {
				System.out.println("  " + item.tag + ": " + item.msg);
			}
		}
		logsSeen = logs.size();
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// This takes the started screen off Robolectric's queue, so each screen is printed once.
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		if (started != null) {
			System.out.println("  screen started: " + started.intent + " for request " + started.requestCode);
		}
		if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		Map<String, ?> stored = game.getSharedPreferences("GameServices", Context.MODE_PRIVATE).getAll();
		if (!stored.equals(progress)) {
			progress = stored;
			// The TreeMap sorts the keys, so the printed order stays stable from run to run.
			System.out.println("  stored progress: " + new TreeMap<String, Object>(stored));
		}
		System.out.println("  finishing: " + game.isFinishing());
	}
}
