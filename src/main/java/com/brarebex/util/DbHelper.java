/*
 * Keeps one SQLite table, FileCache, that maps a cached file's name to the ETag and Last-Modified
 * value seen at download. One shared instance is built on first use from the application context
 * and Config.AppDbName. It opens a single writable database lazily, and every query reuses it.
 */
package com.brarebex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarebex.AppContext;
import com.brarebex.Config;

public class DbHelper extends SQLiteOpenHelper {

	static String TN_FILECACHE = "FileCache";

	static DbHelper mInstance;
	public static final int DATABASE_VERSION = 1;

	public static DbHelper getInstance() {
		if (mInstance == null)
			mInstance = new DbHelper(AppContext.getContext(), Config.AppDbName);
		return mInstance;
	}

	SQLiteDatabase mDb;

	/**
	 * Opened once and kept in mDb, so later calls share the same connection.
	 */
	SQLiteDatabase getDB() {
		if (mDb == null) {
			mDb = getWritableDatabase();
		}
		return mDb;
	}

	public DbHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TN_FILECACHE +
				"(filename VARCHAR PRIMARY KEY, etag VARCHAR, modified DOUBLE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}

	public static class FileCacheEntity {
		public String Filepath;
		public String ETag;
		public Long LastModified;

		public FileCacheEntity(String filepath) {
			Filepath = filepath;
		}
	}

	/**
	 * Returns an entity for any path. When no row matches, ETag and LastModified stay null, and
	 * FileCache then sends no conditional header.
	 */
	public FileCacheEntity findFileCache(String filepath) {
		String sql = "SELECT * FROM " + TN_FILECACHE + " WHERE filename = ?";
		Cursor cursor = getDB().rawQuery(sql, new String[]{filepath});
		FileCacheEntity entity = new FileCacheEntity(filepath);
		if (cursor.moveToNext()) {
			entity.ETag = cursor.getString(cursor.getColumnIndex("etag"));
			entity.LastModified = cursor.getLong(cursor.getColumnIndex("modified"));
		}
		cursor.close();
		return entity;
	}

	public void addOrUpdateFileCache(FileCacheEntity e) {
		ContentValues cv = new ContentValues();
		cv.put("etag", e.ETag);
		cv.put("modified", e.LastModified);
		// rc is the number of rows changed, so 0 means the filename is new; only then is the key
		// added and a row inserted.
		int rc = getDB().update(TN_FILECACHE, cv, "filename = ?",
				new String[]{e.Filepath});
		if (rc == 0) {
			cv.put("filename", e.Filepath);
			getDB().insert(TN_FILECACHE, null, cv);
		}
	}

}
