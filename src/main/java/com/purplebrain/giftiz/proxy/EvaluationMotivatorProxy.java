/*
 * Decides when to ask the user to rate the app and runs the dialogs that follow, storing the
 * answers in the USER_EVALUATION_MOTIVATOR preferences. manageEvaluation requires connectivity and
 * more than three hours of owning time, then chooses the gift flavour when real gifts were won, or
 * the mission flavour when few free missions are left. startEvaluation shows a yes/no dialog: yes
 * leads to askForEvaluation, with no, later and rate buttons, and no leads to askForMailFeedback.
 * Answers are stored under keys suffixed with the flavour, so the two asks are tracked apart,
 * except LATER, which they share.
 */
package com.purplebrain.giftiz.proxy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.util.GFlurryAgent;
import com.purplebrain.giftiz.util.MailHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluationMotivatorProxy {
	
	/**
	 * Preference file name used by every read and write in this class and wiped by clear.
	 */
	private static final String USER_EVALUATION = "USER_EVALUATION_MOTIVATOR";
	/**
	 * 3 × 60 × 60 × 1000 = 10,800,000 ms, which still fits in int arithmetic.
	 */
	private static final long MIN_OWNING_TIME = 1000*60*60*3; //3hours of owning time
	/**
	 * 3,600,000 ms; a LATER answer holds back both kinds of ask until this much time has passed.
	 */
	private static final long TIME_BETWEEN_TWO_EVALUATION_ASK = 1000*60*60;//1 heure
	
	public static void manageEvaluation(final Context c) {
		if (GiftizConnectivityReceiver.isConnected(c)) {
			if (UserStatsProxy.getOwningTimeInMilli(c) > MIN_OWNING_TIME) {
				// Users who have won real gifts only ever get the gift ask; the mission ask is
				// considered only for users who have not.
				if (UserStatsProxy.hasUserWonRealGifts(c)) {
					if (canAskForGiftEvaluation(c)) {
						startEvaluation(c, true);
					}
				} else {
					if (userHasDoneManyMissions(c)) {
						if (canAskForMissionEvaluation(c)) {
							startEvaluation(c, false);
						}
					}
				}
			}
		}
	}
	
	private static boolean userHasDoneManyMissions(final Context context) {
		// With an empty mission cache this returns false, so the mission ask never shows before
		// missions are loaded.
		if (MissionsProxy.getAllMissionsFromCache(context).size() > 0) {
			List<Mission> missions = MissionsProxy.getActiveMissionsAvailable(context);
			int freeMissionsLeftForEval = ParametersProxy.getNbFreeMissionsLeftForEval(context);
			int nbFreeMissionsLeft = countFreeMissionsAvailable(missions);
			// True when free missions are nearly used up: with a threshold of 2, one or two free
			// active missions left gives true, and three gives false.
			if (nbFreeMissionsLeft <= freeMissionsLeftForEval) {
				return true;
			}
		}
		return false;
	}
	
	private static int countFreeMissionsAvailable(List<Mission> missions) {
		int nbFreeMissionsLeft = 0;
		for (Mission m : missions) {
			if (m.freeApp) {
				nbFreeMissionsLeft++;
			}
		}
		return nbFreeMissionsLeft;
	}

	/*
	 *   VERIFICATION DE LA POSSIBILITE D'AFFICHER
	 *   LA BOITE DE DIALOGUE
	 *   
	 */
	
	private static boolean canAskForGiftEvaluation(final Context c) {
		// Allowed when a LATER has expired, or when none of LATER, NO_true and YES_true is stored;
		// an expired LATER allows the ask even when an answer is stored.
		return (userSaidLaterAndTimeIsOver(c) || !userAlreadySaidYesOrNoToGiftEvaluation(c));
	}
	
	private static boolean userAlreadySaidYesOrNoToGiftEvaluation(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
		return prefs.contains("LATER") || prefs.contains("NO_true") || prefs.contains("YES_true");
	}
	
	private static boolean canAskForMissionEvaluation(final Context c) {
		// Same rule as the gift ask but checked against the _false keys, so a gift answer does not
		// block the mission ask.
		return (userSaidLaterAndTimeIsOver(c) || !userAlreadySaidYesOrNoToMissionEvaluation(c));
	}
	
	private static boolean userAlreadySaidYesOrNoToMissionEvaluation(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
		return prefs.contains("LATER") || prefs.contains("NO_false") || prefs.contains("YES_false");
	}
	
	private static boolean userSaidLaterAndTimeIsOver(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
		// A missing LATER_START_TIME defaults to 0, which counts as expired; otherwise a LATER set
		// at time T allows asking again only after T + 3,600,000 ms.
		return prefs.contains("LATER")
				&& prefs.getLong("LATER_START_TIME", 0) < (System.currentTimeMillis() - TIME_BETWEEN_TWO_EVALUATION_ASK);
	}
	
	/**
	 * 	BOITES DE DIALOGUES
	 * 
	 */
	
	private static void startEvaluation(final Context c, final boolean hasWonRealGift) {
		// on retire la key LATER si elle existe.
		SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// LATER is removed as soon as the ask is shown, so an expired LATER cannot bring the ask
		// back again; a new LATER needs a new answer in the review dialog.
		if (prefs.contains("LATER")) {
			editor.remove("LATER");
		}
		editor.commit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(c.getResources().getString(R.string.evaluations__ask));
		builder.setPositiveButton(R.string.evaluations__yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				askForEvaluation(c, hasWonRealGift);
				Map<String,String> params = new HashMap<String,String>();
				params.put("Result", "Yes");
				GFlurryAgent.logEvent("Evaluation-Like", params);
			}
		});
		builder.setNegativeButton(R.string.evaluations__no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				askForMailFeedback(c, hasWonRealGift);
				SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				// Stored for this flavour only, e.g. NO_false after a mission ask, and written
				// whatever the user answers in the mail dialog.
				editor.putBoolean("NO_"+hasWonRealGift, true);
				editor.commit();
				Map<String,String> params = new HashMap<String,String>();
				params.put("Result", "No");
				GFlurryAgent.logEvent("Evaluation-Like", params);
			}
		});
		AlertDialog alert = builder.create();
		// Not cancelable, so the user must pick yes or no and one of the two branches always runs.
		alert.setCancelable(false);
		alert.show();
	}
	
	private static void askForEvaluation(final Context c, final boolean hasWonRealGift) {
		final Dialog dialog = new Dialog(c);
		dialog.setTitle(R.string.evaluations__title);
		
		LinearLayout linearLayout = new LinearLayout(c);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(c);
		tv.setText(c.getResources().getString(R.string.evaluations__like));
		tv.setPadding(8, 0, 8, 10);
		linearLayout.addView(tv);
		
		LinearLayout linearLayoutHorizontal = new LinearLayout(c);
		// The three buttons below share this row with weight 1 each, so they split its width
		// equally.
		linearLayoutHorizontal.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
		
		Button b1 = new Button(c);
		b1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		b1.setText(c.getResources().getString(R.string.evaluations__no));
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("NO_"+hasWonRealGift, true);
				editor.commit();
				dialog.dismiss();
				Map<String,String> params = new HashMap<String,String>();
				params.put("Result", "No");
				GFlurryAgent.logEvent("Evaluation-Review", params);
			}
		});
		linearLayoutHorizontal.addView(b1);
		
		Button b2 = new Button(c);
		b2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		b2.setText(c.getResources().getString(R.string.evaluations__later));
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("LATER", true);
				// userSaidLaterAndTimeIsOver measures the one-hour wait from this stored start
				// time.
				editor.putLong("LATER_START_TIME", System.currentTimeMillis());
				editor.commit();
				dialog.dismiss();
				Map<String,String> params = new HashMap<String,String>();
				params.put("Result", "Later");
				GFlurryAgent.logEvent("Evaluation-Review", params);
			}
		});
		linearLayoutHorizontal.addView(b2);
		
		Button b3 = new Button(c);
		b3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		b3.setText(c.getResources().getString(R.string.evaluations__yes));
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				editor.putBoolean("YES_"+hasWonRealGift, true);
				editor.commit();
				dialog.dismiss();
				Map<String,String> params = new HashMap<String,String>();
				params.put("Result", "Yes");
				GFlurryAgent.logEvent("Evaluation-Review", params);
				// Opens the app's store page through a market: URI after the YES key has been
				// committed.
				c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.purplebrain.giftiz")));
			}
		});
		linearLayoutHorizontal.addView(b3);
		
		linearLayout.addView(linearLayoutHorizontal);
		
		dialog.setContentView(linearLayout);
		// Back cannot dismiss it, so one of the three buttons always stores an answer.
		dialog.setCancelable(false);
        dialog.show();
	}
	
	private static void askForMailFeedback(final Context c, final boolean hasWonRealGift) {
		// The caller writes the NO key right after this dialog is shown, so it is stored whichever
		// button the user picks here.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(c.getResources().getString(R.string.evaluations__unlike));
		builder.setPositiveButton(R.string.evaluations__yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MailHelper.sendMail(c,
									c.getString(R.string.evaluations__mail_negative_object), 
									c.getString(R.string.evaluations__mail_negative_content_start));
			}
		});
		// A null listener just dismisses the dialog, and nothing is stored here.
		builder.setNegativeButton(R.string.evaluations__no, null);
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.show();
	}
	
	
	/**
	 * Removing every key, LATER included, makes both flavours askable again at the next
	 * manageEvaluation.
	 */
	public static void clear(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_EVALUATION, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

}
