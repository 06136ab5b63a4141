/*
 * Models a gift that is built from a JSON object with short keys, written to the GIFT table as
 * ContentValues, and read back from a cursor row. createTABLESQL, objectToTable and tableToObject
 * all use the same column-name constants, so a new column has to be added to all three. Beyond
 * storage, the class derives a filename-like name, a lock check against the cached user's level,
 * and flags from valueDol and the wheel mapping.
 */
package com.purplebrain.giftiz.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.purplebrain.giftiz.activity.wheel.WheelType;
import com.purplebrain.giftiz.proxy.ParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift {
	public static final String TABLE_NAME = "GIFT";
	public static final String ID = "ID";
	public static final String ICON_ID = "ICON_ID";
	public static final String NAME_FR = "NAME_FR";
	public static final String NAME_EN = "NAME_EN";
	public static final String MIN_LEVEL = "MIN_LEVEL";
	public static final String VALUE_EUR = "VALUE_EUR";
	public static final String VALUE_DOL = "VALUE_DOL";
	public static final String ALWAYS_NEEDS_PRICE = "ALWAYS_NEEDS_PRICE";
	/**
	 * The column name is "MISSION_ORDER", not "ORDER", so SQL statements and cursor lookups must
	 * use that string.
	 */
	public static final String ORDER = "MISSION_ORDER";
	
	public long id;
	public long iconId;
	public String nameFr;
	public String nameEn;
	public int minLevel;
	public int valueEur;
	public int valueDol;
	public boolean alwaysNeedsPrice;
	public long order;
	
	/**
	 * Removes every character other than letters, digits, underscore, space and hyphen, then turns
	 * spaces into underscores, and appends the euro value only when alwaysNeedsPrice is set. For
	 * example, "Movie Ticket!" with valueEur 8 becomes "Movie_Ticket_8". nameEn must be non-null.
	 */
	public String getCleanName() {
		if (alwaysNeedsPrice)
			return nameEn.replaceAll("[^A-Za-z0-9_ -]", "").replaceAll(" ", "_")+"_"+valueEur;
		return nameEn.replaceAll("[^A-Za-z0-9_ -]", "").replaceAll(" ", "_");
	}
	
	public Gift() {}
	/**
	 * Each getter throws JSONException if its key is missing or cannot be converted, so a partial
	 * object produces no Gift.
	 */
	public Gift(JSONObject json) throws JSONException {
		this.id = json.getLong("id");
		this.iconId = json.getLong("ii");
		this.nameFr = json.getString("nf");
		this.nameEn = json.getString("ne");
		this.minLevel = json.getInt("ml");
		this.valueEur = json.getInt("ve");
		this.valueDol = json.getInt("vd");
		this.alwaysNeedsPrice = json.getBoolean("anp");
		this.order = json.getLong("o");
	}
	
	/**
	 * Under SQLite affinity rules, LONG and SHORT give NUMERIC affinity, so the "1"/"0" written by
	 * objectToTable is stored as an integer and read back with getInt.
	 */
	public static String createTABLESQL() {
		return "CREATE TABLE "+TABLE_NAME+" ("
				+ID+" LONG, "
				+ICON_ID+" LONG, "
				+NAME_FR+" TEXT,"
				+NAME_EN+" TEXT,"
				+MIN_LEVEL+" INT,"
				+VALUE_EUR+" INT,"
				+VALUE_DOL+" INT,"
				+ALWAYS_NEEDS_PRICE+" SHORT,"
				+ORDER+" LONG"
				+");";
	}
	
	public static ContentValues objectToTable(Gift gift) {
		ContentValues values = new ContentValues();
		
		values.put(ID, gift.id);
		values.put(ICON_ID, gift.iconId);
		values.put(NAME_FR, gift.nameFr);
		values.put(NAME_EN, gift.nameEn);
		values.put(MIN_LEVEL, gift.minLevel);
		values.put(VALUE_EUR, gift.valueEur);
		values.put(VALUE_DOL, gift.valueDol);
		values.put(ALWAYS_NEEDS_PRICE, gift.alwaysNeedsPrice ? "1" : "0");
		values.put(ORDER, gift.order);
		
		return values;
	}

	/**
	 * Looks up each column by name, so the cursor must sit on a row and expose every column named
	 * here.
	 */
	public static Gift tableToObject(Cursor cursor) {
		final Gift gift = new Gift();
		
		int column = cursor.getColumnIndex(ID);
		gift.id = cursor.getLong(column);
		column = cursor.getColumnIndex(ICON_ID);
		gift.iconId = cursor.getLong(column);
		column = cursor.getColumnIndex(NAME_FR);
		gift.nameFr = cursor.getString(column);
		column = cursor.getColumnIndex(NAME_EN);
		gift.nameEn = cursor.getString(column);
		column = cursor.getColumnIndex(MIN_LEVEL);
		gift.minLevel = cursor.getInt(column);
		column = cursor.getColumnIndex(VALUE_EUR);
		gift.valueEur = cursor.getInt(column);
		column = cursor.getColumnIndex(VALUE_DOL);
		gift.valueDol = cursor.getInt(column);
		column = cursor.getColumnIndex(ALWAYS_NEEDS_PRICE);
		gift.alwaysNeedsPrice = cursor.getInt(column) == 1;
		column = cursor.getColumnIndex(ORDER);
		gift.order = cursor.getLong(column);
		
		return gift;
	}

	/**
	 * Converts the cached user's XP to a level and locks the gift only when minLevel exceeds it.
	 * With minLevel 5, a user at level 4 is locked out and a user at level 5 is not.
	 */
	public boolean isGiftLocked(final Context activity) {
		final User user = UserProxy.getUserFromCache(activity);
		long userLevel = ParametersProxy.getLevelValueForXp(activity,user.getXp());
		return minLevel>userLevel;
	}
	
	/**
	 * A negative valueDol acts as the flag, so zero or any positive value means false.
	 */
	public boolean isFreeGiftWonOnce() {
		return this.valueDol<0;
	}
	
	public boolean isWheel() {
		return WheelType.getWheelForGiftId(id)!=null;
	}
}
