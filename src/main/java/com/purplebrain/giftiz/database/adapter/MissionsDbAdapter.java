/*
 * Writes, clears and reads the mission table, the one table whose schema GiftizSQLiteHelper
 * upgrades. Each public call holds the GiftizSQLiteHelper.class lock, opens the database through
 * this adapter's helper and closes it in a finally block. Mission maps objects to rows and rows
 * back to objects.
 */
package com.purplebrain.giftiz.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.purplebrain.giftiz.database.GiftizSQLiteHelper;
import com.purplebrain.giftiz.database.model.Mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MissionsDbAdapter {

	private SQLiteDatabase database;
	private GiftizSQLiteHelper dbHelper;

	public MissionsDbAdapter(Context context) {
		dbHelper = new GiftizSQLiteHelper(context);
	}

	private MissionsDbAdapter openWritable() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	private MissionsDbAdapter openReadable() throws SQLException {
		database = dbHelper.getReadableDatabase();
		return this;
	}

	private void close() {
		dbHelper.close();
	}

	/**
	 * Inserts the whole list under the shared lock, reusing one compiled insert statement for
	 * every mission.
	 */
	public void createAll(List<Mission> pObjects) {
		synchronized (GiftizSQLiteHelper.class) {
			try {
				this.openWritable();

				// A single transaction wraps all inserts: a failure on any mission skips
				// setTransactionSuccessful, so endTransaction undoes every earlier insert, and an
				// empty list leaves the table as it was.
				database.beginTransaction();
				
				
				DatabaseUtils.InsertHelper iHelp = new DatabaseUtils.InsertHelper(database,
						Mission.TABLE_NAME);
				
				try {
					for (Mission l : pObjects) {
						// Equivalent of iHelp.insert(objectToTable(l));
						// however outperforms it since Android parses the statement once and after that reuse the compiled statement 
						iHelp.prepareForInsert();
						ContentValues cv = Mission.objectToTable(l);
					
						for (Map.Entry<String, Object> e : cv.valueSet()) {
							// Each value is bound as its toString text; a null value throws here
							// and rolls back the batch.
							iHelp.bind(iHelp.getColumnIndex(e.getKey()), e.getValue().toString());
						}
						iHelp.execute();
					}
				
					database.setTransactionSuccessful();
				} finally {
					// Also when an insert throws: the helper and the transaction end here.
					iHelp.close();
					database.endTransaction();
				}
				
			} finally {
				this.close();
			}
		}
	}

	public void deleteAll() {
		synchronized (GiftizSQLiteHelper.class) {
			try {
				this.openWritable();
				// Passing an empty where clause to SQLiteDatabase.delete removes all mission rows.
				database.delete(Mission.TABLE_NAME, "", null);
			} finally {
				this.close();
			}
		}
	}
	
	public List<Mission> findAll() {
		synchronized (GiftizSQLiteHelper.class) {
			try {
				this.openReadable();
				 
				// Missions are returned in ascending ORDER_MISSION order; the cursor is closed
				// before the helper closes in the finally block.
				Cursor cursor = database.rawQuery("SELECT * FROM MISSION ORDER BY ORDER_MISSION ASC", null);
					
				List<Mission> missions = new ArrayList<Mission>();
				while (cursor.moveToNext()) {
					Mission mission = Mission.tableToObject(cursor);
					missions.add(mission);
				}
				cursor.close();
				return missions;
			} finally {
				this.close();
			}
		}
	}
}
