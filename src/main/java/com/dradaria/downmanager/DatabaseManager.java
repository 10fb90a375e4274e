/*
 * Keeps one process-wide manager for the SQLite downloads database. Call initializeInstance before
 * getInstance, which throws until then. Callers pair openDatabase with closeDatabase, and a shared
 * counter opens the writable database on the first open and closes it after the last close. The
 * nested helper creates the downloads table, and on a version change it drops and recreates that
 * table.
 */
package com.dradaria.downmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	private static DatabaseManager instance = null;
	private SQLiteDatabase mDatabase;
	/**
	 * Static and set only on the first initializeInstance call, so context arguments passed in
	 * later calls are ignored.
	 */
	private static MyOpenHelper mOpenHelpder;
	private AtomicInteger mOpenCounter = new AtomicInteger();
	
	public static final String DATABASE_NAME = "downloads.db";
	public static final String TABLE_NAME = "downloads";
	/**
	 * Raising this runs onUpgrade on existing installs, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 3;

	public synchronized static void initializeInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager();
			mOpenHelpder = new MyOpenHelper(context);
		}
	}

	public synchronized static DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class
					.getSimpleName() + "is no initialized");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the change from 0 to 1 opens the database; later opens reuse the same handle until
		// the count drops back to zero.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = mOpenHelpder.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized SQLiteDatabase closeDatabase() {
		int value = mOpenCounter.decrementAndGet();
		// Two opens followed by one close leave the count at 1, so the database stays open for the
		// remaining user.
		if (value == 0) {
			mDatabase.close();
		}
		return mDatabase;
	}
	
	private static class MyOpenHelper extends SQLiteOpenHelper {

		public MyOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Rows are dropped, not migrated, whatever the old and new versions are.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			createTable(db);
		}
		
		private void createTable(SQLiteDatabase db){
			db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY autoincrement," +
                    "uuid TEXT," +
                    "src_url TEXT," +
                    "dest_url TEXT," +
                    "title TEXT," +
                    "support_continue TEXT," +
                    "total_size TEXT," +
                    "download_size TEXT," +
                    "status TEXT," +
                    "timestamp TEXT," +
                    "extra_value TEXT" +
                    ");");
		}
	}
	
}
