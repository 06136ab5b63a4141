/*
 * Runs the app's main menu screen. On creation it starts the connectivity and ringer receivers,
 * checks the advertising id, upgrades the database if needed and loads sounds, then binds each
 * menu button through ReactiveButtonListener to its target screen. Each resume checks login again:
 * a logged-out user goes to the splash screen, otherwise user info, parameters, the toolbar and
 * the get-giftiz button are refreshed. The missions and get-giftiz buttons first show a one-time
 * help overlay, whose close button marks the help as seen and goes on to the target screen.
 */
package com.purplebrain.giftiz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.database.GiftizSQLiteHelper;
import com.purplebrain.giftiz.network.requests.UserInfosRequest;
import com.purplebrain.giftiz.proxy.EvaluationMotivatorProxy;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.receiver.GiftizRingerModeReceiver;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.DeviceIdChangeHelper;
import com.purplebrain.giftiz.util.DeviceUuidHelper;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.GCMHelper;
import com.purplebrain.giftiz.util.PixelHelper;
import com.purplebrain.giftiz.util.ScratchTicketHelper;
import com.purplebrain.giftiz.util.VersionHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

public class HomeActivity extends GiftizAbstractActivity implements UserToolbarActivity, UserInfosRequest.UserInfosRequestDelegate {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		// Receivers and the database are set up before any button handler runs, since the FAQ
		// handler reads the last network status kept by the connectivity receiver.
		GiftizConnectivityReceiver.init(this);
		GiftizRingerModeReceiver.init(this);
		
		DeviceUuidHelper.checkGoogleAdvertisingId(HomeActivity.this);
		
		GiftizSQLiteHelper dbHelper = new GiftizSQLiteHelper(HomeActivity.this);
		dbHelper.updateDBIfNecessary();
				
		SoundMgr.initSounds(this);
		
		// A logged-out user is redirected at once, while a logged-in one registers for push
		// messages here, once per creation rather than on every resume.
		if (!UserProxy.isUserLoggedIn(this)) {
			userNotLoggedIn();
		}
		else {
			GCMHelper.registerGCM(HomeActivity.this);
		}
		
		new ReactiveButtonListener(findViewById(R.id.home__do_missions), new Runnable() {
			public void run() {
				// The first tap shows the help overlay instead of opening the list; after the
				// overlay's close button records the help as seen, later taps go straight to the
				// missions list.
				if ( !FirstTimeHelperProxy.hasAlreadySeenMissionButtonHelp(HomeActivity.this)) {
					displayMissionHelp();
				} else {
					Intent intent = new Intent(HomeActivity.this, ListMissionsActivity.class);
					startActivity(intent);
				}
			}
		});
		
		new ReactiveButtonListener(this, findViewById(R.id.home__win_gifts), ListGiftsActivity.class);
		
		new ReactiveButtonListener(this, findViewById(R.id.home__settings), SettingsActivity.class);
		
		new ReactiveButtonListener(this, findViewById(R.id.home__g_code), GCodeActivity.class);
		
		new ReactiveButtonListener(findViewById(R.id.home__faq), new Runnable() {
			public void run() {
				// The check uses the last network status recorded by the connectivity receiver
				// rather than a fresh query, so offline users get a dialog instead of opening the
				// FAQ screen.
				if (!GiftizConnectivityReceiver.isLastNetworkStatusConnected(HomeActivity.this)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setMessage(getString(R.string.home__invalid_network));
					builder.setPositiveButton(R.string.ok, null);
					builder.create().show();
				} else {
					Intent intent = new Intent(HomeActivity.this, FAQActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Parameters are refreshed before leaving so the splash screen has them. REORDER_TO_FRONT
	 * brings an existing splash screen forward instead of stacking a new one, and finish() removes
	 * this screen from the back stack.
	 */
	private void userNotLoggedIn() {
		ParametersProxy.updateParameters(HomeActivity.this);
		
		Intent intent = new Intent(HomeActivity.this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Login is checked on every resume, not only in onCreate, so coming back to this screen
		// without a logged-in user also redirects.
		if (!UserProxy.isUserLoggedIn(this)) {
			userNotLoggedIn();
		} else {
			UserInfosBarManager.registerUserToolbarActivity(this);
			UserStatsProxy.userDidLaunchApp(this);
			
			EvaluationMotivatorProxy.manageEvaluation(HomeActivity.this);
			
			// The button is configured before the server update starts, so it shows the cached
			// status until didUpdateUserInfos rebuilds it.
			configureGetGiftizButton();
			
			UserProxy.updateUserInfosFromServer(HomeActivity.this);
			ParametersProxy.updateParameters(HomeActivity.this);
			UserInfosBarManager.updateUserBar();
			
			DeviceIdChangeHelper.checkChange(HomeActivity.this);
			VersionHelper.checkVersion(HomeActivity.this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation. Only "yes" finishes the screen, and "no" just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.home__back));
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish(); 
			}
		});
		builder.setNegativeButton(R.string.no, null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void displayMissionHelp() {
		final View v = findViewById(R.id.first_time_helper__mission_button);
		v.setVisibility(View.VISIBLE);
		
		// The XP bar in the overlay is filled from the cached user, so it reflects whatever the
		// last server update stored.
		configureXPForHelp(this, UserProxy.getUserFromCache(this));
		
		TextView txt = (TextView)findViewById(R.id.first_time_helper__mission_button_txt);
		txt.setTypeface(FontHelper.getGiftizFont(this));
		
		// Closing the overlay records the help as seen before opening the missions list, so the
		// overlay never reappears on later taps.
		new ReactiveButtonListener(findViewById(R.id.first_time_helper__mission_close_button), new Runnable() {
			public void run() {
				FirstTimeHelperProxy.userSawMissionButtonHelp(HomeActivity.this);
				v.setVisibility(View.GONE);
				
				Intent intent = new Intent(HomeActivity.this, ListMissionsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void displayGetGiftizHelp() {
		final View v = findViewById(R.id.first_time_helper__get_giftiz_button);
		v.setVisibility(View.VISIBLE);
		
		TextView txt = (TextView)findViewById(R.id.first_time_helper__get_giftiz_button_txt);
		txt.setTypeface(FontHelper.getGiftizFont(this));
		
		// Same pattern as the mission help: the seen flag is stored, the overlay hidden, then the
		// get-giftiz screen opened.
		new ReactiveButtonListener(findViewById(R.id.first_time_helper__get_giftiz_close_button), new Runnable() {
			public void run() {
				FirstTimeHelperProxy.userSawGetGiftizHelp(HomeActivity.this);
				v.setVisibility(View.GONE);
				
				Intent intent = new Intent(HomeActivity.this, GetGiftizActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private static void configureXPForHelp(Activity activity, User user) {
		TextView lvl = (TextView)activity.findViewById(R.id.first_time_helper__mission_button_lvl);
		// The label reads like "Lvl 3 : ", with the level number looked up from the user's XP.
		lvl.setText(activity.getString(R.string.lvl) + " " + ParametersProxy.getLevelValueForXp(activity, user.getXp()) + " : ");
		lvl.setTypeface(FontHelper.getUserBarFont(activity));
		lvl.setTextSize(18);
		
		
		long nextLevelXp = ParametersProxy.getNextLevelXpForUserXp(activity, user.getXp());
		long currentLevelXp = ParametersProxy.getCurrentLevelStartXpForUserXp(activity, user.getXp());
		
		// The percentage is the share of the current level already earned, capped at 100. For
		// example, with XP 150, level start 100 and next level 200, 100 * 50 / 100 gives 50.
		int xpPercent = Math.min(100, (int)(100L * (user.getXp() - currentLevelXp) / (nextLevelXp - currentLevelXp)) );
		
		View xpEarned = activity.findViewById(R.id.first_time_helper__mission_button_xp_earned);
		// Each percent is 2 dip wide, so the earned and remaining parts always add up to 200 dip.
		// At 50 percent both are 100 dip.
		xpEarned.setLayoutParams(new LinearLayout.LayoutParams(PixelHelper.getPixelsFromDip(activity, xpPercent*2), LinearLayout.LayoutParams.MATCH_PARENT));
		
		View xpLeft = activity.findViewById(R.id.first_time_helper__mission_button_xp_left);
		xpLeft.setLayoutParams(new LinearLayout.LayoutParams(PixelHelper.getPixelsFromDip(activity, (100-xpPercent)*2), LinearLayout.LayoutParams.MATCH_PARENT));
		
		TextView xpTxt = (TextView)activity.findViewById(R.id.first_time_helper__mission_button_xp);
		xpTxt.setText(user.getXp() + " / " + nextLevelXp + " XP");
	}
	
	private void configureGetGiftizButton() {
		ImageView getGiftiz = (ImageView)findViewById(R.id.get_giftiz);
		
		// The status is read once here and captured by the click handler, so the method must be
		// called again (on resume, after the warning, after a user update) for the image and
		// behaviour to reflect a new status.
		final ScratchTicketHelper.ScratchTicketStatus buttonStatus = ScratchTicketHelper.getScratchTicketStatus(this);
		
		getGiftiz.setImageResource(buttonStatus.buttonImageId);
		
		new ReactiveButtonListener(findViewById(R.id.get_giftiz), new Runnable() {
			public void run() {
				if (!FirstTimeHelperProxy.hasAlreadySeenGetGiftizHelp(HomeActivity.this)) {
					displayGetGiftizHelp();
				} else {
					// A status that asks for a warning shows a dialog first. Otherwise the
					// get-giftiz screen opens directly.
					if (buttonStatus.shouldDisplayWarning)
						displayWarningForStatus(buttonStatus);
					else {
						Intent intent = new Intent(HomeActivity.this, GetGiftizActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	private void displayWarningForStatus(final ScratchTicketHelper.ScratchTicketStatus buttonStatus) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(buttonStatus.warningMessageId);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A non-zero count is stored as the expected number of giftiz and the button is
				// rebuilt, so its status and image are recomputed and the view redrawn. A zero
				// count just opens the get-giftiz screen.
				if (buttonStatus.nbGiftiz != 0) {
					UserProxy.setCurrentExpectedGetGiftizNbGiftiz(HomeActivity.this, buttonStatus.nbGiftiz);
					configureGetGiftizButton();
					findViewById(R.id.get_giftiz).invalidate();
				} else {
					Intent intent = new Intent(HomeActivity.this, GetGiftizActivity.class);
					startActivity(intent);
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Delegate callback for the user info request. View changes must happen on the UI thread, so
	 * the button rebuild is posted there.
	 */
	public void didUpdateUserInfos() {
		runOnUiThread(new Runnable() {
			public void run() {
				configureGetGiftizButton();
				findViewById(R.id.get_giftiz).invalidate();
			}
		});
		
	}
}
