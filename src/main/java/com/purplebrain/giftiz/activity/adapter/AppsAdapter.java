/*
 * Lists the missions from MissionsProxy.getAllWinGiftizMissionsFromCache, one row per mission
 * showing its icon, its localized app name and, for paid apps, a localized price badge.
 */
package com.purplebrain.giftiz.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.MissionsProxy;
import com.purplebrain.giftiz.util.LocaleHelper;

import java.util.List;

public class AppsAdapter extends ArrayAdapter<Mission> {

	public AppsAdapter(Context context) {
		super(context, R.layout.get_giftiz__app_row);
		// The cache is read once here, so later cache changes do not reach this adapter until a
		// new one is built.
		List<Mission> missions = MissionsProxy.getAllWinGiftizMissionsFromCache(context);

		for (Mission mission : missions) {
			add(mission);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Mission mission = getItem(position);

		// Rows are recycled, so configureView must reset every view it touches rather than rely on
		// a freshly inflated layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.get_giftiz__app_row, null);
		}

		configureView(convertView, mission);

		return convertView;
	}

	private void configureView(View row, Mission mission) {

		ImageView iconView = (ImageView) row.findViewById(R.id.giftiz_in_app__icon);
		setIcon(iconView, mission);

		TextView appNameTV = (TextView) row.findViewById(R.id.giftiz_in_app__appname);
		appNameTV.setText(LocaleHelper.getMissionAppNameLang(getContext(), mission));

		if (mission.freeApp) {
			// INVISIBLE rather than GONE keeps the badge's space, so free and paid rows keep the
			// same layout.
			row.findViewById(R.id.giftiz_in_app__paid_logo).setVisibility(View.INVISIBLE);
		} else {
			TextView paidLogoTV = (TextView) row.findViewById(R.id.giftiz_in_app__paid_logo);
			paidLogoTV.setVisibility(View.VISIBLE);
			paidLogoTV.setText(LocaleHelper.getMissionPriceLogoLang(getContext()));
		}
	}

	private void setIcon(ImageView iconView, Mission mission) {
		// Icons are looked up by mission id under IconType.MISSION.
		iconView.setImageBitmap(IconProxy.getIcon(getContext(), IconProxy.IconType.MISSION, mission.id));
	}

}
