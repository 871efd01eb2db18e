/*
 * Keeps each recording's download status and local path in the SQLite table live_vod of tiku.db,
 * version 1, one row per vodId. queryByVodId reads a row into a LiveVod and keeps the bean's
 * empty-string defaults when no row matches. UpdateVodId writes a row and replaces any row that
 * has the same id, so repeated calls never add duplicates.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vodId is the primary key, which is what lets the CONFLICT_REPLACE rule in UpdateVodId
		// overwrite an existing row instead of adding a second one.
		db.execSQL("create table live_vod (vodId text primary key, status text not null, localPath text not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** the stored download state of that recording; empty strings where nothing is stored */
	public LiveVod queryByVodId(String vodId) {
		LiveVod bean = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery("select status, localPath from live_vod where vodId = ?", new String[]{vodId});
		// With no row for the id the bean keeps "" for both fields, so callers can compare status
		// without a null check.
		if (cursor.moveToFirst()) {
			bean.status = cursor.getString(0);
			bean.localPath = cursor.getString(1);
		}
		cursor.close();
		return bean;
	}

	/** stores the bean's status and localPath under that id, inserting or updating */
	public void UpdateVodId(LiveVod bean, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", bean.status);
		values.put("localPath", bean.localPath);
		getWritableDatabase().insertWithOnConflict("live_vod", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
