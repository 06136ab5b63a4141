/*
 * Lists the missions the user can do. It runs in two modes, the main list and a secondary list,
 * chosen by the SECONDARY_MISSION extra. The adapter is built once and reused, unless a detail
 * screen returns RESULT_RELOAD_MISSIONS, which clears it so the next resume builds it again. Some
 * rows are special entries that open the secondary list or one of two offer wall SDKs. A regular
 * mission opens its detail screen in main mode, or sends the user straight to the app in secondary
 * mode. On returning from an offer wall, a "did you know" tip appears when that wall's visit count
 * is 2 or 10.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractListActivity;
import com.purplebrain.giftiz.activity.adapter.MissionsAdapter;
import com.purplebrain.giftiz.activity.interfaces.UserToolbarActivity;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsStartProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.UserStatsProxy;
import com.purplebrain.giftiz.sound.SoundMgr;
import com.purplebrain.giftiz.util.DidYouKnowHelper;
import com.purplebrain.giftiz.util.GLog;
import com.purplebrain.giftiz.util.MissionSenderHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

public class ListMissionsActivity extends GiftizAbstractListActivity implements UserToolbarActivity {
	
	public static final String SECONDARY_MISSION = "SECONDARY_MISSION";
	
	private static final int SHOW_DETAIL_MISSION = 1;
	private static final int SHOW_AARKI_OFFERWALL = 2;
	/**
	 * RESULT_FIRST_USER is the first result code the platform leaves for apps, so this value
	 * cannot clash with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_RELOAD_MISSIONS = ListMissionsActivity.RESULT_FIRST_USER;
	
	
	private MissionsAdapter adapter;
	private boolean isGiftizSecondaryMission;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missions__list);
		
		// Without extras the screen runs as the main mission list.
		isGiftizSecondaryMission = false;
		if (getIntent().getExtras() != null) {
			isGiftizSecondaryMission = getIntent().getExtras().getBoolean(SECONDARY_MISSION, false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		UserInfosBarManager.registerUserToolbarActivity(this);
		
		configureView();
		UserProxy.updateUserInfosFromServer(this);
		
		// The tip about more missions appears at most once: the flag is stored before it shows,
		// and only when the list has 8 rows or fewer.
		if ( adapter != null && adapter.getCount() <= 8 && !UserStatsProxy.hasUserAlreadySawDidYouKnowMoreMissions(this) ) {
			UserStatsProxy.didSawDidYouKnowMoreMissions(this);
			DidYouKnowHelper.show(this, getString(R.string.did_you_know__more_missions));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==SHOW_DETAIL_MISSION) {
			// Clearing the adapter makes the configureView call in the following onResume build a
			// fresh one, since onActivityResult runs before onResume.
			if (resultCode==RESULT_RELOAD_MISSIONS) {
				adapter = null;
			}
		}
		else if (requestCode == 255) {
			// Request code 255 is the one used to launch the first offer wall. The tip appears
			// only when the stored visit count is exactly 2 or 10.
			if (UserStatsProxy.getNbTimesWentToSponsorPay(this) == 2 || UserStatsProxy.getNbTimesWentToSponsorPay(this) == 10) {
				DidYouKnowHelper.show(this, getString(R.string.did_you_know__offerwall, "?"));
		    }
		}
		else if (requestCode == SHOW_AARKI_OFFERWALL) {
			if (UserStatsProxy.getNbTimesWentToAarki(this) == 2 || UserStatsProxy.getNbTimesWentToAarki(this) == 10) {
				DidYouKnowHelper.show(this, getString(R.string.did_you_know__offerwall, "?"));
		    }
		}
	}
	
	private void configureView() {
		// The list stays visible while either mission list has entries or either offer wall count
		// is below 100. Only when all four fail does the "no more mission" view replace it.
		if ((!MissionsProxy.getActiveMissionsAvailable(this).isEmpty()) || (!MissionsProxy.getActiveSecondaryMissionsAvailable(this).isEmpty()) ||
			(ParametersProxy.getMissionsCompletedForSponsorPayToDisplay(this) < 100) || (ParametersProxy.getMissionsCompletedForAarkiToDisplay(this) < 100) ) {
			
			// display missions list
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			findViewById(R.id.mission_no_more_mission).setVisibility(View.GONE);
			// A non-null adapter is kept as is, so the rows change only after onActivityResult
			// clears it.
			if (adapter == null) {
				adapter = new MissionsAdapter(this, isGiftizSecondaryMission);
				ListView listMissionsView = (ListView)findViewById(android.R.id.list);
				
				// A reload keeps the list view, and with it the footer added the first time.
				if (listMissionsView.getFooterViewsCount() == 0) {
					View v = getLayoutInflater().inflate(R.layout.blank_line, null);
					listMissionsView.addFooterView(v, null, false);
				}
				
				listMissionsView.setAdapter(adapter);
			}			

		} else {
			// no more missions available
			findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
			findViewById(R.id.mission_no_more_mission).setVisibility(View.VISIBLE);
		}
		
		UserInfosBarManager.updateUserBar();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Mission mission = adapter.getItem(position);
		// The special rows are checked before regular missions. The "more missions available" row
		// matches none of the branches, so tapping it does nothing.
		if (mission.isGiftizSecondaryMissionsFakeMission()) {
			
			SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
			
			Intent intent = new Intent(this, ListMissionsActivity.class);
			intent.putExtra(SECONDARY_MISSION, true);
			startActivity(intent);
		}
		else if (mission.isSponsorPayFakeMission()) {
			SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
			launchSponsorPayOfferWall();
		}
		else if (mission.isAarkiFakeMission()) {
			SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
			launchAarkiOfferWall();
		}
		else if (!mission.isMoreMissionsAvailableFakeMission()) {
			SoundMgr.play(SoundMgr.GiftizSound.BOUTON_BASIC);
			
			// Secondary missions skip the detail screen: the user is sent to the app and the start
			// is recorded. Main missions open the detail screen for a result, so a
			// RESULT_RELOAD_MISSIONS reply can rebuild the list.
			if (isGiftizSecondaryMission) {
				MissionSenderHelper.sendUserToApp(this, mission, false);
				MissionsStartProxy.missionStarted(this, mission);
			} else {
				Intent intent = new Intent(this, DetailMissionActivity.class);
				intent.putExtra("ID", mission.id);
				startActivityForResult(intent, SHOW_DETAIL_MISSION);
			}
		}
	}
	
	private void launchSponsorPayOfferWall() {
		try {
			// The visit is counted before the launch, so it counts even if the SDK then throws.
			UserStatsProxy.wentToSponsorPay(this);
			
			Context context = getApplicationContext();
			// The offer wall is keyed to the cached user's id as a string.
			String userId = String.valueOf(UserProxy.getUserFromCache(this).getId());
		    boolean showNotification = false;
		    Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(context, userId, showNotification);
		    startActivityForResult(intent, 255);
		    
		} catch (RuntimeException ex) {
		    // A RuntimeException from the SDK is shown to the user in a dialog and logged, instead
		    // of crashing the screen.
		    showCancellableAlertBox("Exception from SponsorPay SDK", ex.getMessage());
		    GLog.e("GIF", "SponsorPay SDK Exception: ", ex);
		}
	}
	
	private void launchAarkiOfferWall() {
		try {
			UserStatsProxy.wentToAarki(this);
			
			String userId = String.valueOf(UserProxy.getUserFromCache(this).getId());
			// The user id must be set on the SDK before the offer intent is built.
			AarkiContact.setUserId(userId);
			
			Intent intent = AarkiOfferActivity.intentForPlacement(this, "YOUR_AARKI_PLACEMENT_ID", null);
			startActivityForResult(intent, SHOW_AARKI_OFFERWALL);
		} catch (RuntimeException ex) {
		    showCancellableAlertBox("Exception from Aarki SDK", ex.getMessage());
		    GLog.e("GIF", "Aarki SDK Exception: ", ex);
		}
	}
	
	public void showCancellableAlertBox(String title, String text) {
	    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    // The dialog has no buttons. Being cancellable, it can be dismissed with the back key.
	    dialogBuilder.setTitle(title).setMessage(text).setCancelable(true);
	    dialogBuilder.show();
	}
}
