/*
 * Opens the local "giftiz" SQLite database at schema version 3, creating the level, mission and
 * gift tables on first open and passing upgrades only to Mission.
 */
package com.purplebrain.giftiz.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.database.model.Level;
import com.purplebrain.giftiz.database.model.Mission;

public class GiftizSQLiteHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "giftiz";
	/**
	 * Raising this number makes the next open call onUpgrade with the stored and the new version.
	 */
	private static final int DATABASE_VERSION = 3;
	
	public GiftizSQLiteHelper(Context pContext)
	{
		super(pContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase pDatabase)
	{
		pDatabase.execSQL(Level.createTABLESQL());
		pDatabase.execSQL(Mission.createTABLESQL());
		pDatabase.execSQL(Gift.createTABLESQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion)
	{
		Mission.updateTABLESQL(pDatabase, pOldVersion, pNewVersion);
	}

	/**
	 *  Ouvre la base en écriture pour déclencher sa création ou sa mise à jour
	 */
	public void updateDBIfNecessary() {
		synchronized (GiftizSQLiteHelper.class) {
			// Opening for writing is what runs onCreate or onUpgrade; the LEVEL count just touches
			// the database, and the transaction, never marked successful, writes nothing. It holds
			// the same class lock as the adapters.
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			
			db.rawQuery("SELECT COUNT(LEVEL) FROM LEVEL", null).close();
			
			db.endTransaction();
			
			db.close();
			this.close();
		}
	}
}
