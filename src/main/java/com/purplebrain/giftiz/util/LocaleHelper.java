/*
 * Chooses localized text and currency formatting for missions, gifts, level names and the terms
 * file. Every choice rests on one of two tests. Language is French or not, read from the device
 * configuration. Country is the US or not, read through CountryHelper. Any other language falls
 * back to the English fields, and any other country falls back to euros.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.database.model.Mission;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * Only the language code is compared, so any French locale, whatever its country, selects the
	 * French fields.
	 */
	private static boolean isFrench(Context context) {
		String langageLocale = context.getResources().getConfiguration().locale.getLanguage();
		return Locale.FRENCH.getLanguage().equals(langageLocale);
	}
	
	/**
	 * True only when CountryHelper returns exactly the country code of Locale.US.
	 */
	private static boolean isInUS(Context context) {
		String countryLocale = CountryHelper.getCountryISO(context);
		return Locale.US.getCountry().equals(countryLocale);
	}

	public static String getMissionObjectiveLang(Context context, Mission mission) {
		return isFrench(context) ? mission.objectiveFr : mission.objectiveEn;
	}

	public static String getMissionAppNameLang(Context context, Mission mission) {
		return isFrench(context) ? mission.appNameFr : mission.appNameEn;
	}
	public static String getMissionDescriptionLang(Context context, Mission mission) {
		return isFrench(context) ? mission.descriptionFr : mission.descriptionEn;
	}

	public static String getMissionPriceLang(Context context, Mission mission) {
		// The dollar sign goes before the amount and the euro sign after it. An amount of 2 gives
		// "$2" in the US and "2 €" elsewhere.
		return isInUS(context) ? "$" + mission.appPriceDol : mission.appPriceEur + " €";
	}
	public static String getMissionPriceLogoLang(Context context) {
		return isInUS(context) ? "$" : "€";
	}
	
	public static String getGiftNameLang(Context context, Gift gift) {
		return isFrench(context) ? gift.nameFr : gift.nameEn;
	}

	public static String getGiftValueCountry(Context context, Gift gift) {
		// A free gift that has already been won shows no value at all.
		if (gift.isFreeGiftWonOnce()) {
			return "";
		} else {
			return isInUS(context) ? "$" + gift.valueDol : gift.valueEur + " €";
		}
	}

	/**
	 * Only steps 1 to 4 map to a level string in each currency. Any other step falls through to
	 * the empty string at the end.
	 */
	public static String getStepNameCountry(Context context, int step) {
		if (isInUS(context)) {
			switch (step) {
			case 1 : return context.getString(R.string.giftiz_in_app__level1_dollar);
			case 2 : return context.getString(R.string.giftiz_in_app__level2_dollar);
			case 3 : return context.getString(R.string.giftiz_in_app__level3_dollar);
			case 4 : return context.getString(R.string.giftiz_in_app__level4_dollar);
			}
		} else {
			switch (step) {
			case 1 : return context.getString(R.string.giftiz_in_app__level1_euro);
			case 2 : return context.getString(R.string.giftiz_in_app__level2_euro);
			case 3 : return context.getString(R.string.giftiz_in_app__level3_euro);
			case 4 : return context.getString(R.string.giftiz_in_app__level4_euro);
			}
		}
		return "";
	}

	/**
	 * Returns the asset name of the terms page. French gets "CGU_fr.htm" and everyone else gets
	 * the English file.
	 */
	public static String getCGUFileName(Context c) {
		return isFrench(c) ? "CGU_fr.htm" : "CGU_en.htm";
	}
}
