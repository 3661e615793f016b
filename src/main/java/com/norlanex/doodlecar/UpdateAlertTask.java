package com.norlanex.doodlecar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Compares the installed versionName with the version returned by a market lookup and, if the
 * installed one is older, offers the store page. A result of true means an update exists.
 */
public class UpdateAlertTask extends AsyncTask<Context, Void, Boolean> {

	private String whatsNew;
	private Context activity;

	@Override
	protected Boolean doInBackground(Context... args) {
		// The context is kept for onPostExecute, so it must be an Activity to host the dialog.
		activity = args[0];
		// The lookup's address is a setting, so that a run can point it at another server.
		String url = System.getProperty("doodlecar.market",
				"https://androidquery.appspot.com")
				+ "/api/market?app=" + activity.getPackageName();

		try {
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = jsonParser.getJSONFromUrl(url);
			String verL = jsonObject.getString("version");
			String verC = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;

			// A three-character version such as "1.2" becomes "1.2.0", so that both sides usually
			// have three parts.
			if (verC.length() == 3) {
				verC = verC + ".0";
			}
			if (verL.length() == 3) {
				verL = verL + ".0";
			}
			StringTokenizer tokenizerL = new StringTokenizer(verL, ".");
			StringTokenizer tokenizerC = new StringTokenizer(verC, ".");
			// Parts are compared left to right: installed 1.2.0 against listed 1.3.0 gives 2 < 3,
			// so an update is offered. Equal parts continue, and all parts equal gives false. A
			// missing part counts as 0, so installed 1.0.0 against listed 1.0.0.1 offers one.
			while (tokenizerC.hasMoreTokens() || tokenizerL.hasMoreTokens()) {
				String tC = tokenizerC.hasMoreTokens() ? tokenizerC.nextToken() : "0";
				String tL = tokenizerL.hasMoreTokens() ? tokenizerL.nextToken() : "0";
				if (Integer.parseInt(tC) < Integer.parseInt(tL)) {
					whatsNew = jsonObject.getJSONObject("dialog").getString(
							"wbody");
					return true;
				} else if (Integer.parseInt(tC) > Integer.parseInt(tL)) {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// A dialog on a finishing activity's window would crash, so none is shown then.
		if (result && !((Activity) activity).isFinishing()) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(
						activity, R.style.AlertDialogCustom));
			} else {
				builder = new AlertDialog.Builder(activity);
			}
			builder.setPositiveButton("Upgrade",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("market://details?id="
											+ activity.getPackageName()));
							activity.startActivity(i);
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setTitle("Upgrade Notice");
			// whatsNew is set only on the path that returns true, so it is non-null here. Each
			// <br/> becomes a line break.
			builder.setMessage(whatsNew.replace("<br/>", "\n"));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

}
