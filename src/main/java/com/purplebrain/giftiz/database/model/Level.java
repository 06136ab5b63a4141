/*
 * Holds one level threshold, loaded from a two-key JSON object and stored in and read from the
 * LEVEL table through the same column constants.
 */
package com.purplebrain.giftiz.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Level {
	public static final String TABLE_NAME = "LEVEL";
	public static final String LEVEL = "LEVEL";
	public static final String NEXT_LEVEL_XP = "NEXT_LEVEL_XP";
	
	public int level;
	public long nextLevelXp;
	
	public Level() {}
	public Level(JSONObject json) throws JSONException {
		this.level = json.getInt("l");
		// The value is read with getInt and then widened, so the JSON number must fit in an int
		// even though the field and column are long.
		this.nextLevelXp = json.getInt("x");
	}
	
	public static String createTABLESQL() {
		return "CREATE TABLE "+TABLE_NAME+" ("
				+LEVEL+" INT, "
				+NEXT_LEVEL_XP+" LONG"
				+");";
	}
	
	public static Level tableToObject(Cursor cursor){
		final Level level = new Level();
		
		// Looks up columns by name, so the cursor must already be positioned on a row.
		int column = cursor.getColumnIndex(LEVEL);
		level.level = cursor.getInt(column);
		column = cursor.getColumnIndex(NEXT_LEVEL_XP);
		level.nextLevelXp = cursor.getLong(column);
		
		return level;
	}
	
	public static ContentValues objectToTable(Level level){
		ContentValues values = new ContentValues();
		
		values.put(LEVEL, level.level);
		values.put(NEXT_LEVEL_XP, level.nextLevelXp);
		
		return values;
	}
}
