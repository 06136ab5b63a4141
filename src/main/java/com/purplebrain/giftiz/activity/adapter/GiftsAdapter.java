/*
 * Renders gifts as rows with an icon, a localized name that may be followed by the country value,
 * and a locked or unlocked look chosen by gift.isGiftLocked. The constructor adds no gifts, so the
 * rows are whatever the caller adds. The price setting is read once at construction and reused for
 * every row.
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
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.util.LocaleHelper;

public class GiftsAdapter extends ArrayAdapter<Gift> {

	/**
	 * Snapshot of ParametersProxy.shouldDisplayGiftsPrice taken in the constructor; a change to
	 * that parameter affects only adapters built afterwards.
	 */
	private boolean shouldDisplayGiftsPriceCache;

	public GiftsAdapter(Context context) {
		super(context, R.layout.gifts__gift_row);
		shouldDisplayGiftsPriceCache = ParametersProxy.shouldDisplayGiftsPrice(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Gift gift = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.gifts__gift_row, null);
		}

		configureView(convertView, gift);

		return convertView;
	}

	private void configureView(View row, Gift gift) {

		ImageView iconView = (ImageView) row.findViewById(R.id.gifts__icon);
		setIcon(iconView, gift);

		TextView nameTV = (TextView) row.findViewById(R.id.gifts__name);
		// The name is always reset first, so a recycled row never keeps the suffix left by a
		// previous gift.
		nameTV.setText(LocaleHelper.getGiftNameLang(getContext(), gift));
		// With prices on, every gift shows its value except one for which isFreeGiftWonOnce()
		// holds. With prices off, only gifts flagged alwaysNeedsPrice show it. Example: with
		// prices off and alwaysNeedsPrice true, name N becomes "N " followed by the value text.
		if (shouldDisplayGiftsPriceCache) {
			if (!gift.isFreeGiftWonOnce()) {
				nameTV.setText(nameTV.getText() + " " + LocaleHelper.getGiftValueCountry(getContext(), gift));
			}
		} else {
			if (gift.alwaysNeedsPrice) {
				nameTV.setText(nameTV.getText() + " " + LocaleHelper.getGiftValueCountry(getContext(), gift));
			}
		}

		if (gift.isGiftLocked(getContext())) {
			row.findViewById(R.id.gifts__lock).setVisibility(View.VISIBLE);
			row.findViewById(R.id.gifts__lock_detail).setVisibility(View.VISIBLE);
			TextView lockLevelTV = (TextView) row.findViewById(R.id.gifts__lock_level);
			// Shows the lvl string, then " : ", then the minimum level; for example, minLevel 3
			// ends the text with " : 3".
			lockLevelTV.setText(getContext().getString(R.string.lvl) + " : " + gift.minLevel);
			TextView labelTV = (TextView) row.findViewById(R.id.gifts__label);
			labelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__light_gray_to_white_selector));
			ImageView wheelIV = (ImageView) row.findViewById(R.id.gifts__wheel);
			wheelIV.setImageResource(R.drawable.gifts__little_wheel_locked);
			nameTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__light_gray_to_white_selector));
		} else {
			row.findViewById(R.id.gifts__lock).setVisibility(View.INVISIBLE);
			row.findViewById(R.id.gifts__lock_detail).setVisibility(View.INVISIBLE);
			TextView labelTV = (TextView) row.findViewById(R.id.gifts__label);
			labelTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__green_to_white_selector));
			ImageView wheelIV = (ImageView) row.findViewById(R.id.gifts__wheel);
			wheelIV.setImageResource(R.drawable.gifts__little_wheel);
			nameTV.setTextColor(getContext().getResources().getColorStateList(R.drawable.mission__black_to_white_selector));
		}
	}

	private void setIcon(ImageView iconView, Gift gift) {
		iconView.setImageBitmap(IconProxy.getIcon(getContext(), IconProxy.IconType.GIFT, gift.iconId));
	}

}
