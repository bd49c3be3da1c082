/*
 * Creates the SDK's SQLite schema: a user table keyed by userId and an ad table whose
 * autoincrement id keeps insertion order.
 */
package com.peldelia.gamelunesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK 本地数据库: 登陆过的用户和广告
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "peldelia_sdk.db";
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist; these column names are the ones
		// UserDao and AdImageDao read and write.
		db.execSQL("CREATE TABLE user (userId TEXT PRIMARY KEY, openId TEXT, nickName TEXT, userType TEXT,"
				+ " accessToken TEXT, accessExpires INTEGER, refreshToken TEXT, refreshExpires INTEGER)");
		db.execSQL("CREATE TABLE ad_image (id INTEGER PRIMARY KEY AUTOINCREMENT, imgUrl TEXT, shopUrl TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
