/*
 * Displays one mission and lets the user accept it or flag it as incompatible. onCreate loads the
 * mission into the mission field, which every later handler reads, then fills the icon, texts, XP
 * and price and wires the two buttons. The first accept goes through a one-time help overlay,
 * whose close button leads to acceptMission; later accepts call it directly. acceptMission sends
 * the user out and records the start. onResume decides on each return whether the report timer is
 * shown. Confirming incompatibility registers the mission, sets a reload result for the list and
 * finishes.
 */
package com.purplebrain.giftiz.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.abstracts.GiftizAbstractActivity;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.FirstTimeHelperProxy;
import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.IncompatiblesMissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsStartProxy;
import com.purplebrain.giftiz.util.AlertHelper;
import com.purplebrain.giftiz.util.FontHelper;
import com.purplebrain.giftiz.util.LocaleHelper;
import com.purplebrain.giftiz.util.MissionSenderHelper;

/**
 * One mission, started from the missions list with its id in the long extra "ID". Accepting it
 * sends the user to the mission's app as the list does; marking it incompatible hides it and
 * asks the list to reload.
 */
public class DetailMissionActivity extends GiftizAbstractActivity {

	/**
	 * Set once in onCreate; onResume, acceptMission and the incompatibility dialog all read it, so
	 * it must be loaded before any of them runs.
	 */
	private Mission mission;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mission__detail);

		// The intent must carry extras: getExtras returns null when it has none. A missing "ID"
		// key makes getLong return 0.
		mission = MissionsProxy.getMissionForId(this, getIntent().getExtras().getLong("ID"));

		ImageView iconView = (ImageView) findViewById(R.id.mission_icon);
		iconView.setImageBitmap(IconProxy.getIcon(this, IconProxy.IconType.MISSION, mission.id));
		((TextView) findViewById(R.id.mission_appname)).setText(LocaleHelper.getMissionAppNameLang(this, mission));
		((TextView) findViewById(R.id.mission_objective)).setText(LocaleHelper.getMissionObjectiveLang(this, mission));
		((TextView) findViewById(R.id.mission_description)).setText(LocaleHelper.getMissionDescriptionLang(this, mission));
		((TextView) findViewById(R.id.mission_xp_rewards)).setText(String.valueOf(mission.xpReward));

		// A free app shows only the free badge. A paid one hides it and fills the price text;
		// INVISIBLE rather than GONE keeps the hidden badge's space in the layout.
		if (mission.freeApp) {
			findViewById(R.id.mission_price_free).setVisibility(View.VISIBLE);
			findViewById(R.id.mission_price_paid).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.mission_price_free).setVisibility(View.INVISIBLE);
			findViewById(R.id.mission_price_paid).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.mission_price)).setText(LocaleHelper.getMissionPriceLang(this, mission));
		}

		new ReactiveButtonListener(findViewById(R.id.mission_play_store_button), new Runnable() {
			public void run() {
				// The first accept shows the one-time help; its close button then sends the user.
				if (!FirstTimeHelperProxy.hasAlreadySeenDownloadMissionHelp(DetailMissionActivity.this)) {
					displayDownloadMissionHelp();
				} else {
					acceptMission();
				}
			}
		});

		new ReactiveButtonListener(findViewById(R.id.mission_incompatible), new Runnable() {
			public void run() {
				confirmIncompatible();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timer shows once the mission was started more than five minutes ago.
		View timer = findViewById(R.id.mission_detail__timer);
		// Checked on every resume, not only at creation, so the timer can appear when the user
		// comes back from the mission's app.
		if (MissionsStartProxy.shouldDisplayTimer(this, mission)) {
			timer.setVisibility(View.VISIBLE);
			new ReactiveButtonListener(timer, new Runnable() {
				public void run() {
					AlertHelper.showReportMissionAlert(DetailMissionActivity.this, mission);
				}
			});
		} else {
			timer.setVisibility(View.GONE);
		}
	}

	private void acceptMission() {
		// Recording the start right after sending is what onResume later checks to decide whether
		// the timer shows.
		MissionSenderHelper.sendUserToApp(this, mission, false);
		MissionsStartProxy.missionStarted(this, mission);
	}

	private void displayDownloadMissionHelp() {
		// The overlay belongs to this layout and is shown over the detail; v is final so the close
		// handler can hide it again.
		final View v = findViewById(R.id.first_time_helper__download_mission);
		v.setVisibility(View.VISIBLE);

		TextView txt = (TextView) findViewById(R.id.first_time_helper__download_mission_txt);
		txt.setTypeface(FontHelper.getGiftizFont(this));

		new ReactiveButtonListener(findViewById(R.id.first_time_helper__close_button), new Runnable() {
			public void run() {
				// The help is marked as seen before sending, so the next accept skips the overlay
				// and goes straight to acceptMission.
				FirstTimeHelperProxy.userSawDownloadMissionHelp(DetailMissionActivity.this);
				v.setVisibility(View.GONE);
				acceptMission();
			}
		});
	}

	private void confirmIncompatible() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mission_incompatible);
		builder.setMessage(R.string.mission_incompatible_warning);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				IncompatiblesMissionsProxy.registerIncompatibleMission(DetailMissionActivity.this, mission);
				// The result must be set before finish so it reaches the list that started this
				// screen.
				setResult(ListMissionsActivity.RESULT_RELOAD_MISSIONS);
				finish();
			}
		});
		// A null listener just dismisses the dialog and leaves the mission unchanged.
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
}
