/*
 * Writes, clears and reads the level table under the class lock of GiftizSQLiteHelper. Every
 * public call opens the database through this adapter's own helper and closes it in a finally
 * block, so nothing stays open between calls. Level converts each object to a row and back.
 */
package com.purplebrain.giftiz.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.purplebrain.giftiz.database.GiftizSQLiteHelper;
import com.purplebrain.giftiz.database.model.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LevelsDbAdapter {

	private SQLiteDatabase database;
	private GiftizSQLiteHelper dbHelper;

	public LevelsDbAdapter(Context context) {
		dbHelper = new GiftizSQLiteHelper(context);
	}

	private LevelsDbAdapter openWritable() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	private LevelsDbAdapter openReadable() throws SQLException {
		database = dbHelper.getReadableDatabase();
		return this;
	}

	private void close() {
		dbHelper.close();
	}

	/**
	 * All levels go in through one reused insert statement, inside a single transaction held under
	 * the shared lock.
	 */
	public void createAll(List<Level> pObjects) {
		synchronized (GiftizSQLiteHelper.class) {
			try {
				this.openWritable();

				// Only a loop that finishes reaches setTransactionSuccessful; an exception from
				// any row leaves the transaction unmarked, so endTransaction discards every level
				// inserted so far.
				database.beginTransaction();
				
				
				DatabaseUtils.InsertHelper iHelp = new DatabaseUtils.InsertHelper(database,
						Level.TABLE_NAME);
				
				try {
					for (Level lvl : pObjects) {
						// Equivalent of iHelp.insert(objectToTable(lvl));
						// however outperforms it since Android parses the statement once and after that reuse the compiled statement 
						iHelp.prepareForInsert();
						ContentValues cv = Level.objectToTable(lvl);
					
						for (Map.Entry<String, Object> e : cv.valueSet()) {
							// Values are bound as text from toString, so a null value throws here
							// and cancels the batch.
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
				// With an empty where clause SQLiteDatabase.delete clears all level rows.
				database.delete(Level.TABLE_NAME, "", null);
			} finally {
				this.close();
			}
		}
	}
	

	public List<Level> findAllOrderedByOrder() {
		synchronized (GiftizSQLiteHelper.class) {
			try {
				this.openReadable();
				 
				 // Levels are read in ascending LEVEL order; an empty table gives an empty list.
				 Cursor cursor = database.rawQuery("SELECT * FROM LEVEL ORDER BY LEVEL ASC", null);
					
					List<Level> levels = new ArrayList<Level>();
					while (cursor.moveToNext()) {
						Level lvl = Level.tableToObject(cursor);
						levels.add(lvl);
					}
					cursor.close();
					return levels;
			} finally {
				this.close();
			}
		}
	}
}
