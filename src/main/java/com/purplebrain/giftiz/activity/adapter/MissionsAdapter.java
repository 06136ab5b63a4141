/*
 * Builds the mission list. The constructor picks primary or secondary missions and caps how many
 * are shown. For the primary list only, it then appends placeholder Mission constants for the
 * secondary-missions entry, the SPONSOR_PAY and AARKI entries and a "more missions" entry. getView
 * tells placeholders from real missions and fills one shared row layout, switching between its
 * real_mission, offerwall_mission and more_mission_available sections. The hidden count and the XP
 * text used by placeholder rows are worked out once in the constructor and kept in fields.
 */
package com.purplebrain.giftiz.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.listener.ReactiveButtonListener;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.proxy.MissionsStartProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.AlertHelper;
import com.purplebrain.giftiz.util.LocaleHelper;

import java.util.List;

public class MissionsAdapter extends ArrayAdapter<Mission> {

	/**
	 * Number of available missions cut off by the display cap; configureMoreMissionsAvailable
	 * reads it to build its text.
	 */
	private int nbHiddenMissions = 0;
	/**
	 * Total secondary XP as text, set only when the secondary-missions row is added; otherwise it
	 * stays empty.
	 */
	private String secondaryMissionsXPReward = "";

	public MissionsAdapter(Context context,boolean isGiftizSecondaryMission) {
		super(context, R.layout.missions__mission_row);

		List<Mission> activeMissions;
		if(!isGiftizSecondaryMission){			
			activeMissions = MissionsProxy.getActiveMissionsAvailable(context);
		}
		else {
			activeMissions = MissionsProxy.getActiveSecondaryMissionsAvailable(context);
		}
		// Cap example: 7 available missions and a cap of 5 add the first 5 in list order and leave
		// nbHiddenMissions at 2; a cap of 0 or less hides all of them.
		int maxNumberOfMissionsDisplayed = ParametersProxy.getMaxNumberOfMissionsDisplayed(context);

		int missionsAdded = 0;
		nbHiddenMissions = 0;

		for (Mission mission : activeMissions) {
			if (missionsAdded < maxNumberOfMissionsDisplayed) {
				add(mission);
				missionsAdded++;
			} else {
				nbHiddenMissions++;
			}
		}

		// Placeholder rows go only on the primary list and always after the real missions, in this
		// order: secondary missions, SPONSOR_PAY, AARKI, then MORE_MISSIONS_AVAILABLE last.
		if (!isGiftizSecondaryMission) {
			if (shouldDisplayGiftizSecondaryMissions(context, activeMissions)) {
				add(Mission.GIFTIZ_SECONDARY_MISSIONS);
				// Computed now so that getView only shows the stored string.
				secondaryMissionsXPReward = String.valueOf(computeXPOfActiveSecondaryMissions());
			}

			if (shouldDisplaySponsorPay(activeMissions)) {
				add(Mission.SPONSOR_PAY);
			}
			
			if (shouldDisplayAarki(activeMissions)) {
				add(Mission.AARKI);
			}

			if (nbHiddenMissions > 0) {
				add(Mission.MORE_MISSIONS_AVAILABLE);
			}
		}
	}

	/**
	 * Sums xpReward over a fresh fetch of active secondary missions; for example, rewards 10, 20
	 * and 5 give 35, and an empty list gives 0.
	 */
	private int computeXPOfActiveSecondaryMissions() {
		int xp = 0;
		for (Mission m : MissionsProxy.getActiveSecondaryMissionsAvailable(getContext())) {
			xp += m.xpReward;
		}
		return xp;
	}

	/**
	 * True when the user's completed mission count (the size of getRealizedMissionIds()) reaches
	 * the configured threshold and at least one secondary mission is available. With a threshold
	 * of 3 and 2 completed missions it is false.
	 */
	private boolean shouldDisplayGiftizSecondaryMissions(Context c, List<Mission> activeMissions) {
		int missionsCompletedForGiftizSecondaryMissionsToDisplay = ParametersProxy.getMissionsCompletedForGiftizSecondaryMissionsToDisplay(getContext());
		int nbMissionsCompleted = UserProxy.getUserFromCache(getContext()).getRealizedMissionIds().size();
		return nbMissionsCompleted >= missionsCompletedForGiftizSecondaryMissionsToDisplay && !MissionsProxy.getActiveSecondaryMissionsAvailable(c).isEmpty();
	}

	/**
	 * Only the completed mission count is compared with the threshold, so a threshold of 0 or less
	 * always shows the row.
	 */
	private boolean shouldDisplaySponsorPay(List<Mission> activeMissions) {
		int missionsCompletedForSponsorPayToDisplay = ParametersProxy.getMissionsCompletedForSponsorPayToDisplay(getContext());
		int nbMissionsCompleted = UserProxy.getUserFromCache(getContext()).getRealizedMissionIds().size();
		return nbMissionsCompleted >= missionsCompletedForSponsorPayToDisplay;
	}
	
	/**
	 * Same rule as shouldDisplaySponsorPay, with its own threshold from ParametersProxy.
	 */
	private boolean shouldDisplayAarki(List<Mission> activeMissions) {
		int missionsCompletedForAarkiToDisplay = ParametersProxy.getMissionsCompletedForAarkiToDisplay(getContext());
		int nbMissionsCompleted = UserProxy.getUserFromCache(getContext()).getRealizedMissionIds().size();
		return nbMissionsCompleted >= missionsCompletedForAarkiToDisplay;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Mission mission = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.missions__mission_row, null);
		}

		// The placeholder checks run before the default branch; any mission that matches none of
		// them is drawn as a real mission.
		if (mission.isGiftizSecondaryMissionsFakeMission()) {
			configureGiftizSecondaryMissions(convertView);
		} else if (mission.isSponsorPayFakeMission()) {
			configureSponsorPay(convertView);
		}else if (mission.isAarkiFakeMission()) {
			configureAarki(convertView);
		} else if (mission.isMoreMissionsAvailableFakeMission()) {
			configureMoreMissionsAvailable(convertView);
		} else {
			configureForMission(convertView, mission);
		}

		return convertView;
	}

	/**
	 * Each configure method sets the background, the mission icon visibility and all three
	 * sections, because a recycled row may last have shown a different kind of entry.
	 */
	private void configureForMission(View row, final Mission mission) {

		row.setBackgroundResource(R.drawable.mission__row_selector);

		ImageView iconView = (ImageView) row.findViewById(R.id.mission_icon);
		iconView.setVisibility(View.VISIBLE);
		setIcon(iconView, mission);

		row.findViewById(R.id.real_mission).setVisibility(View.VISIBLE);
		row.findViewById(R.id.offerwall_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.more_mission_available).setVisibility(View.INVISIBLE);

		TextView objectiveTV = (TextView) row.findViewById(R.id.mission_objective);
		objectiveTV.setText(LocaleHelper.getMissionObjectiveLang(getContext(), mission));

		TextView appNameTV = (TextView) row.findViewById(R.id.mission_appname);
		appNameTV.setText(LocaleHelper.getMissionAppNameLang(getContext(), mission));

		TextView xpRewardsTV = (TextView) row.findViewById(R.id.mission_xp_rewards);
		xpRewardsTV.setText(String.valueOf(mission.xpReward));

		// Free missions show the free label and hide the price; paid ones do the reverse and set
		// the localized price text.
		if (mission.freeApp) {
			row.findViewById(R.id.mission_price_free).setVisibility(View.VISIBLE);
			row.findViewById(R.id.mission_price).setVisibility(View.INVISIBLE);
		} else {
			row.findViewById(R.id.mission_price_free).setVisibility(View.INVISIBLE);
			row.findViewById(R.id.mission_price).setVisibility(View.VISIBLE);

			TextView priceTV = (TextView) row.findViewById(R.id.mission_price);
			priceTV.setText(LocaleHelper.getMissionPriceLang(getContext(), mission));
		}
		// The timer icon appears only when MissionsStartProxy.shouldDisplayTimer says so. A
		// ReactiveButtonListener is built around it with a Runnable that opens the report-mission
		// alert for this mission, and the adapter does not keep the instance.
		if (MissionsStartProxy.shouldDisplayTimer(getContext(), mission)) {
			row.findViewById(R.id.mission__timer).setVisibility(View.VISIBLE);
			ImageView timer = (ImageView) row.findViewById(R.id.mission__timer);
			timer.setVisibility(View.VISIBLE);
			new ReactiveButtonListener(timer, new Runnable() {
				@Override
				public void run() {
					AlertHelper.showReportMissionAlert(getContext(), mission);
				}
			});
		} else {
			// GONE, unlike the INVISIBLE used elsewhere, frees the timer's space in the row.
			row.findViewById(R.id.mission__timer).setVisibility(View.GONE);
		}

		// server2server missions get red label colours and others get green; both branches set
		// both labels, so recycled rows never keep the old colour.
		if (mission.server2server) {
			TextView objectiveLabelTV = (TextView) row.findViewById(R.id.mission_objective_label);
			objectiveLabelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__red_to_white_selector));
			TextView appNameLabelTV = (TextView) row.findViewById(R.id.mission_appname_label);
			appNameLabelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__red_to_white_selector));
		} else {
			TextView objectiveLabelTV = (TextView) row.findViewById(R.id.mission_objective_label);
			objectiveLabelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__green_to_white_selector));
			TextView appNameLabelTV = (TextView) row.findViewById(R.id.mission_appname_label);
			appNameLabelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__green_to_white_selector));
		}

	}

	private void configureGiftizSecondaryMissions(View row) {

		row.setBackgroundResource(R.drawable.mission__row_selector);

		ImageView iconView = (ImageView) row.findViewById(R.id.mission_icon);
		iconView.setVisibility(View.VISIBLE);
		setIcon(iconView, IconProxy.GIFTIZ_SECONDARY_MISSION_ICON_NAME);
		row.findViewById(R.id.real_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.offerwall_mission).setVisibility(View.VISIBLE);
		row.findViewById(R.id.more_mission_available).setVisibility(View.INVISIBLE);

		// For this row the offerwall icon is hidden and the XP block shows the sum computed in the
		// constructor.
		row.findViewById(R.id.offerwall_mission_icon).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.offerwall_mission_xp).setVisibility(View.VISIBLE);
		TextView textView = (TextView) row.findViewById(R.id.offerwall_mission_xp_rewards);
		textView.setText(secondaryMissionsXPReward);
	}
	
	private void configureSponsorPay(View row) {
		row.setBackgroundResource(R.drawable.mission__row_selector);

		ImageView iconView = (ImageView) row.findViewById(R.id.mission_icon);
		iconView.setVisibility(View.VISIBLE);
		setIcon(iconView, IconProxy.SPONSOR_PAY_ICON_NAME);
		row.findViewById(R.id.real_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.offerwall_mission).setVisibility(View.VISIBLE);
		row.findViewById(R.id.more_mission_available).setVisibility(View.INVISIBLE);

		// These rows show the offerwall icon and hide the XP block, the reverse of the
		// secondary-missions row.
		row.findViewById(R.id.offerwall_mission_icon).setVisibility(View.VISIBLE);
		row.findViewById(R.id.offerwall_mission_xp).setVisibility(View.INVISIBLE);
	}
	
	private void configureAarki(View row) {
		row.setBackgroundResource(R.drawable.mission__row_selector);

		ImageView iconView = (ImageView) row.findViewById(R.id.mission_icon);
		iconView.setVisibility(View.VISIBLE);
		setIcon(iconView, IconProxy.AARKI_ICON_NAME);
		row.findViewById(R.id.real_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.offerwall_mission).setVisibility(View.VISIBLE);
		row.findViewById(R.id.more_mission_available).setVisibility(View.INVISIBLE);

		row.findViewById(R.id.offerwall_mission_icon).setVisibility(View.VISIBLE);
		row.findViewById(R.id.offerwall_mission_xp).setVisibility(View.INVISIBLE);
	}

	/**
	 * Uses a plain white background instead of the row selector and hides the mission icon; the
	 * other configure methods restore both.
	 */
	private void configureMoreMissionsAvailable(View row) {
		row.setBackgroundColor(Color.WHITE);
		row.findViewById(R.id.mission_icon).setVisibility(View.INVISIBLE);
		TextView textView = (TextView) row.findViewById(R.id.more_mission_available_text);
		// One hidden mission uses the singular string; any other count, for example 4, is passed
		// as the format argument of more_missions_available.
		if (nbHiddenMissions == 1) {
			textView.setText(getContext().getString(R.string.more_missions_available_singular));
		} else {
			textView.setText(getContext().getString(R.string.more_missions_available, nbHiddenMissions));
		}

		row.findViewById(R.id.real_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.offerwall_mission).setVisibility(View.INVISIBLE);
		row.findViewById(R.id.more_mission_available).setVisibility(View.VISIBLE);

	}

	private void setIcon(ImageView iconView, Mission mission) {
		iconView.setImageBitmap(IconProxy.getIcon(getContext(), IconProxy.IconType.MISSION, mission.id));
	}

	/**
	 * Special rows take their icon by name from IconProxy.getSpecialIcon rather than by mission
	 * id.
	 */
	private void setIcon(ImageView iconView, String specialIconName) {
		iconView.setImageBitmap(IconProxy.getSpecialIcon(getContext(), specialIconName));
	}

}
