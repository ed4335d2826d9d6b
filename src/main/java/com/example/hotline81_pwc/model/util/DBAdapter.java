/*
 * Wraps a SQLite database with two tables, which the nested SQLiteOpenHelper creates at schema
 * version 1. Callers must call open before any insert or query, because db stays null until then.
 * They call close afterwards, which clears the handle so that a later open reopens the database.
 * Accounts come back in insertion order, and call logs come back by descending date.
 */
package com.example.hotline81_pwc.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own database: the call log written by CaltaVexService.insertLog and the accounts
 * given by getsippeer2.
 */
public class DBAdapter {
	private static final String DB_NAME = "hotline81.db";
	public static final String TABLE_CALLLOGS = "calllogs";
	public static final String TABLE_ACCOUNTS = "accounts";

	private final Helper helper;
	private SQLiteDatabase db;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CALLLOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
					+ "new INTEGER, date INTEGER, type INTEGER, duration INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, acc_id TEXT)");
		}

		/**
		 * This method is empty. Changing the tables in onCreate alone would leave existing
		 * installs at version 1 with the old schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter(Context context) {
		helper = new Helper(context);
	}

	public DBAdapter open() {
		// A repeat call while the database is open keeps the current handle instead of asking the
		// helper again.
		if (!isOpen())
			db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Clearing db makes isOpen false, so the insert and query methods must not run again until
		// open is called.
		helper.close();
		db = null;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	public long insertCallLog(ContentValues cv) {
		return db.insert(TABLE_CALLLOGS, null, cv);
	}

	/**
	 * Every logged call, newest first.
	 */
	public Cursor getCallLogs() {
		return db.query(TABLE_CALLLOGS, null, null, null, null, null, "date DESC");
	}

	public long insertAccount(SipProfile account) {
		ContentValues cv = new ContentValues();
		cv.put("acc_id", account.acc_id);
		return db.insert(TABLE_ACCOUNTS, null, cv);
	}

	public void deleteAllAccount() {
		db.delete(TABLE_ACCOUNTS, null, null);
	}

	public List<SipProfile> getListAccounts() {
		List<SipProfile> list = new ArrayList<SipProfile>();
		// Sorting by _id gives insertion order, because AUTOINCREMENT ids only grow.
		Cursor c = db.query(TABLE_ACCOUNTS, new String[] { "acc_id" }, null, null, null, null, "_id");
		while (c.moveToNext()) {
			SipProfile p = new SipProfile();
			p.acc_id = c.getString(0);
			list.add(p);
		}
		c.close();
		return list;
	}
}
