/*
 * Creates database tables when the stored version moves past their own: subclasses list them
 * through getTables, and onUpgrade runs createTable for each table whose version lies in the
 * range.
 */
package com.priravan.common.persist.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import unnamed.DbTable;

public abstract class AbstractDBHelper extends SQLiteOpenHelper {

	private DbTable[] tables;

	protected abstract DbTable[] getTables();

	protected AbstractDBHelper() {
		// A null name makes SQLiteOpenHelper open an in-memory database at version 1; onCreate is
		// not defined here, so concrete subclasses must supply it.
		super(null, null, null, 1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		tables = getTables();
		if (tables != null) {
			for (DbTable table : tables) {
				// Example: old 2, new 4, tables at versions 1, 3 and 4 gives createTable for the
				// tables at 3 and 4 only.
				int v = table.getVersion();
				// create tables introduced after the old version, up to the new one
				if (oldVersion < newVersion && oldVersion < v
						&& newVersion >= v) {
					table.createTable(db);
				}

			}
		}

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// With oldVersion above newVersion the first test in onUpgrade fails, so a downgrade
		// creates no tables and does not throw as the base class would.
		onUpgrade(db, oldVersion, newVersion);
	}

}
