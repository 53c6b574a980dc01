/*
 * Keeps a one-table SQLite cache that maps a file name to its ETag and last-modified value,
 * reached through one lazily created shared instance. addOrUpdateFileCache writes a row by file
 * name and findFileCache reads it back, both through a single writable database that is opened on
 * first use.
 */
package com.brinotra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinotra.config.AppContext;
import com.brinotra.config.Config;

public class DbHelper extends SQLiteOpenHelper{

	public static final int DATABASE_VERSION = 1;
	SQLiteDatabase database;
	static DbHelper instance;
	static String tableName="FileCache";
	
	public DbHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// filename is the primary key, so each file has at most one row. modified is declared
		// DOUBLE but is read back with getLong.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"(filename VARCHAR PRIMARY KEY, etag VARCHAR, modified DOUBLE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Opens the writable database on first use and reuses it afterwards; nothing here closes it.
	 */
	private SQLiteDatabase getOrOpenDatabase(){
		if (database==null) {
			database = getWritableDatabase();
		}
		return database;
	}
	
	/**
	 * Not synchronized, so threads racing on the first call could each build a helper.
	 */
	public static DbHelper getInstance() {
		if (instance==null) {
			instance = new DbHelper(AppContext.getContext(), Config.AppDbName);
		}
		return instance;
	}
	
	public void addOrUpdateFileCache(FileCacheEntity entity){
		ContentValues cv = new ContentValues();
		cv.put("etag", entity.ETag);
		cv.put("modified", entity.LastModified);
		// insert only when no existing row was updated
		if (getOrOpenDatabase().update(tableName, cv, "filename = ?", new String[]{entity.Filepath})==0) {
			// The file name is added only for the insert; the update above matches rows by it
			// rather than setting it.
			cv.put("filename", entity.Filepath);
			getOrOpenDatabase().insert(tableName, null, cv);
		}
	}
	
	public FileCacheEntity findFileCache(String filename){
		Cursor cursor = getOrOpenDatabase().rawQuery("SELECT * FROM "+tableName+" WHERE filename = ?", new String[]{filename});
		// A miss still returns an entity with only the file name set and ETag and LastModified
		// left null, so callers must check those fields rather than the entity itself.
		FileCacheEntity entity = new FileCacheEntity(filename);
		if (cursor.moveToNext()) {
			entity.ETag = cursor.getString(cursor.getColumnIndex("etag"));
			entity.LastModified = cursor.getLong(cursor.getColumnIndex("modified"));
		}
		cursor.close();
		return entity;
	}
	
	public static class FileCacheEntity{
		public FileCacheEntity(String filepath) {
			this.Filepath = filepath;
		}
		public String Filepath;
		public String ETag;
		public Long LastModified;
	}
	
}
