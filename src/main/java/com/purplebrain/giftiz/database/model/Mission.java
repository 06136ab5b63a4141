/*
 * Models a mission that is built from a JSON object with short keys and written to and read from
 * the MISSION table through shared column-name constants. The table is dropped and rebuilt on the
 * upgrade to schema version 3. Four static instances act as sentinel missions that callers
 * recognise by identity. Booleans go into SHORT columns as "1"/"0" and come back through getShort,
 * while prices use FLOAT columns read as doubles.
 */
package com.purplebrain.giftiz.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Mission {
	public static final String TABLE_NAME = "MISSION";
	public static final String ID = "ID";
	public static final String APP_NAME_FR = "APP_NAME_FR";
	public static final String APP_NAME_EN = "APP_NAME_EN";
	public static final String DESCRIPTION_FR = "DESCRIPTION_FR";
	public static final String DESCRIPTION_EN = "DESCRIPTION_EN";
	public static final String OBJECTIVE_FR = "OBJECTIVE_FR";
	public static final String OBJECTIVE_EN = "OBJECTIVE_EN";
	public static final String LINK_URL = "LINK_URL";
	public static final String APP_PACKAGE = "APP_PACKAGE";
	public static final String ACTIVE_MISSION = "ACTIVE_MISSION";
	public static final String ACTIVE_SECONDARY_MISSION = "ACTIVE_SECONDARY_MISSION";
	public static final String ACTIVE_IN_APP = "ACTIVE_IN_APP";
	public static final String SERVER_2_SERVER = "SERVER_2_SERVER";
	public static final String XP_REWARD = "XP_REWARD";
	public static final String ORDER_MISSION = "ORDER_MISSION";
	public static final String ORDER_SECONDARY_MISSION = "ORDER_SECONDARY_MISSION";
	public static final String ORDER_GETGIFTIZ = "ORDER_GETGIFTIZ";
	public static final String FREE_APP = "FREE_APP";
	public static final String APP_PRICE_EUR = "APP_PRICE_EUR";
	public static final String APP_PRICE_DOL = "APP_PRICE_DOL";
	public static final String GIFTIZ_TO_EARN = "GIFTIZ_TO_EARN";
	
	/**
	 * This value is set only from JSON and has no column, so a Mission loaded through
	 * tableToObject always has it false.
	 */
	public transient boolean noWifiPermissionInSDK;
	
	public long id;
	public String appNameFr;
	public String appNameEn;
	public String descriptionFr;
	public String descriptionEn;
	public String objectiveFr;
	public String objectiveEn;
	public String linkUrl;
	public String appPackage;
	public boolean activeMission;
	public boolean activeSecondaryMission;
	public boolean activeInApp;
	public boolean server2server;
	public int xpReward;
	public long orderMission;
	public long orderSecondaryMission;
	public long orderGetGiftiz;
	public boolean freeApp;
	public double appPriceEur;
	public double appPriceDol;
	public int giftizToEarn;
	
	public Mission() {}
	/**
	 * Every getter throws JSONException if its key is missing or cannot be converted, so all 22
	 * keys must be present.
	 */
	public Mission(JSONObject json) throws JSONException {
		this.id = json.getLong("id");
		this.appNameFr = json.getString("af");
		this.appNameEn = json.getString("ae");
		this.descriptionFr = json.getString("df");
		this.descriptionEn = json.getString("de");
		this.objectiveFr = json.getString("of");
		this.objectiveEn = json.getString("oe");
		this.linkUrl = json.getString("lu");
		this.appPackage = json.getString("ap");
		this.noWifiPermissionInSDK = json.getBoolean("nw");
		this.activeMission = json.getBoolean("am");
		this.activeSecondaryMission = json.getBoolean("asm");
		this.activeInApp = json.getBoolean("aia");
		this.server2server = json.getBoolean("s2s");
		this.xpReward = json.getInt("xp");
		this.orderMission = json.getLong("om");
		this.orderSecondaryMission = json.getLong("osm");
		this.orderGetGiftiz = json.getLong("og");
		this.freeApp = json.getBoolean("f");
		this.appPriceEur = json.getDouble("pe");
		this.appPriceDol = json.getDouble("pd");
		this.giftizToEarn = json.getInt("g");
	}
	
	/**
	 * These sentinels are plain empty Missions. Mission does not override equals, so the
	 * is...FakeMission checks match only these exact instances and never a copy with equal fields.
	 */
	public static final Mission GIFTIZ_SECONDARY_MISSIONS = new Mission();
	public static final Mission SPONSOR_PAY = new Mission();
	public static final Mission AARKI = new Mission();
	public static final Mission MORE_MISSIONS_AVAILABLE = new Mission();
	
	/**
	 * The comparison is by identity through Object.equals, so a mission built from JSON or from a
	 * cursor never matches, even with every field at its default.
	 */
	public boolean isGiftizSecondaryMissionsFakeMission() {
		return this.equals(GIFTIZ_SECONDARY_MISSIONS);
	}
	public boolean isSponsorPayFakeMission() {
		return this.equals(SPONSOR_PAY);
	}
	public boolean isAarkiFakeMission() {
		return this.equals(AARKI);
	}
	public boolean isMoreMissionsAvailableFakeMission() {
		return this.equals(MORE_MISSIONS_AVAILABLE);
	}
	
	/**
	 * Columns appear in a different order from the fields, which is harmless because both
	 * objectToTable and tableToObject work by column name. Under SQLite rules, SHORT and LONG give
	 * NUMERIC affinity and FLOAT gives REAL affinity.
	 */
	public static String createTABLESQL() {
		return "CREATE TABLE "+TABLE_NAME+" ("
				+ID+" LONG,"
				+APP_NAME_FR+" TEXT,"
				+APP_NAME_EN+" TEXT,"
				+DESCRIPTION_FR+" TEXT,"
				+DESCRIPTION_EN+" TEXT,"
				+LINK_URL+" TEXT,"
				+APP_PACKAGE+" TEXT,"
				+OBJECTIVE_FR+" TEXT,"
				+OBJECTIVE_EN+" TEXT,"
				+ACTIVE_MISSION+" SHORT,"
				+ACTIVE_SECONDARY_MISSION+" SHORT,"
				+ACTIVE_IN_APP+" SHORT,"
				+SERVER_2_SERVER+" SHORT,"
				+XP_REWARD+" INT,"
				+ORDER_MISSION+" LONG,"
				+ORDER_SECONDARY_MISSION+" LONG,"
				+ORDER_GETGIFTIZ+" LONG,"
				+FREE_APP+" SHORT,"
				+APP_PRICE_EUR+" FLOAT,"
				+APP_PRICE_DOL+" FLOAT,"
				+GIFTIZ_TO_EARN+" INT"
				+");";
	}
	
	/**
	 * Only a step from version 2 or below directly to 3 rebuilds the table, and it discards every
	 * stored row. For example, 1→3 and 2→3 rebuild it, while 2→4 or 3→4 leave it untouched, so any
	 * later schema change needs its own branch here.
	 */
	public static void updateTABLESQL(final SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 2 && newVersion == 3) {
			// The drop must come first because CREATE TABLE fails when a table of that name
			// already exists.
			db.execSQL("DROP TABLE "+TABLE_NAME+";");
			db.execSQL(createTABLESQL());
		}
	}

	/**
	 * Puts each persisted field under its column constant. noWifiPermissionInSDK is absent because
	 * the table has no column for it.
	 */
	public static ContentValues objectToTable(Mission mission){
		ContentValues values = new ContentValues();
		
		values.put(ID, mission.id);
		values.put(APP_NAME_FR, mission.appNameFr);
		values.put(APP_NAME_EN, mission.appNameEn);
		values.put(DESCRIPTION_FR, mission.descriptionFr);
		values.put(DESCRIPTION_EN, mission.descriptionEn);
		values.put(OBJECTIVE_FR, mission.objectiveFr);
		values.put(OBJECTIVE_EN, mission.objectiveEn);
		values.put(LINK_URL, mission.linkUrl);
		values.put(APP_PACKAGE, mission.appPackage);
		// The "1"/"0" strings land in NUMERIC-affinity columns as integers 1 and 0, which
		// tableToObject compares against 1 using getShort.
		values.put(ACTIVE_MISSION, mission.activeMission ? "1" : "0");
		values.put(ACTIVE_SECONDARY_MISSION, mission.activeSecondaryMission ? "1" : "0");
		values.put(ACTIVE_IN_APP, mission.activeInApp ? "1" : "0");
		values.put(SERVER_2_SERVER, mission.server2server ? "1" : "0");
		values.put(XP_REWARD, mission.xpReward);
		values.put(ORDER_MISSION, mission.orderMission);
		values.put(ORDER_SECONDARY_MISSION, mission.orderSecondaryMission);
		values.put(ORDER_GETGIFTIZ, mission.orderGetGiftiz);
		values.put(FREE_APP, mission.freeApp ? "1" : "0");
		// Doubles go into the FLOAT columns, which have REAL affinity, and are read back with
		// getDouble.
		values.put(APP_PRICE_EUR, mission.appPriceEur);
		values.put(APP_PRICE_DOL, mission.appPriceDol);
		values.put(GIFTIZ_TO_EARN, mission.giftizToEarn);
		
		return values;
	}
	
	/**
	 * Reads the current row by column name, so the cursor must be positioned on a row and include
	 * every column listed here.
	 */
	public static Mission tableToObject(Cursor cursor){
		final Mission mission = new Mission();
		
		int column = cursor.getColumnIndex(ID);
		mission.id = cursor.getLong(column);
		column = cursor.getColumnIndex(APP_NAME_FR);
		mission.appNameFr = cursor.getString(column);
		column = cursor.getColumnIndex(APP_NAME_EN);
		mission.appNameEn = cursor.getString(column);
		column = cursor.getColumnIndex(DESCRIPTION_FR);
		mission.descriptionFr = cursor.getString(column);
		column = cursor.getColumnIndex(DESCRIPTION_EN);
		mission.descriptionEn = cursor.getString(column);
		column = cursor.getColumnIndex(OBJECTIVE_FR);
		mission.objectiveFr = cursor.getString(column);
		column = cursor.getColumnIndex(OBJECTIVE_EN);
		mission.objectiveEn = cursor.getString(column);
		column = cursor.getColumnIndex(LINK_URL);
		mission.linkUrl = cursor.getString(column);
		column = cursor.getColumnIndex(APP_PACKAGE);
		mission.appPackage = cursor.getString(column);
		column = cursor.getColumnIndex(ACTIVE_MISSION);
		// Only a stored 1 gives true, and 0 or any other number gives false. The same rule applies
		// to the other three flags and to FREE_APP.
		mission.activeMission = cursor.getShort(column) == 1;
		column = cursor.getColumnIndex(ACTIVE_SECONDARY_MISSION);
		mission.activeSecondaryMission = cursor.getShort(column) == 1;
		column = cursor.getColumnIndex(ACTIVE_IN_APP);
		mission.activeInApp = cursor.getShort(column) == 1;
		column = cursor.getColumnIndex(SERVER_2_SERVER);
		mission.server2server = cursor.getShort(column) == 1;
		column = cursor.getColumnIndex(XP_REWARD);
		mission.xpReward = cursor.getInt(column);
		column = cursor.getColumnIndex(ORDER_MISSION);
		mission.orderMission = cursor.getLong(column);
		column = cursor.getColumnIndex(ORDER_SECONDARY_MISSION);
		mission.orderSecondaryMission = cursor.getLong(column);
		column = cursor.getColumnIndex(ORDER_GETGIFTIZ);
		mission.orderGetGiftiz = cursor.getLong(column);
		column = cursor.getColumnIndex(FREE_APP);
		mission.freeApp = cursor.getShort(column) == 1;
		column = cursor.getColumnIndex(APP_PRICE_EUR);
		mission.appPriceEur = cursor.getDouble(column);
		column = cursor.getColumnIndex(APP_PRICE_DOL);
		mission.appPriceDol = cursor.getDouble(column);
		column = cursor.getColumnIndex(GIFTIZ_TO_EARN);
		mission.giftizToEarn = cursor.getInt(column);
		
		return mission;
	}

}
