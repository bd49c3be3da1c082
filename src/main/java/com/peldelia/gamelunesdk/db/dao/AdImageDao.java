/*
 * Stores the ad list; each getInstance returns a new DAO with its own helper, which the caller
 * closes after use.
 */
package com.peldelia.gamelunesdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告表; 每次使用后 close
 */
public class AdImageDao {

	private final DBHelper helper;

	private AdImageDao(Context context) {
		helper = new DBHelper(context);
	}

	public static AdImageDao getInstance(Context context) {
		return new AdImageDao(context);
	}

	/**
	 * 用服务器下发的广告替换本地广告
	 */
	public void replaceAll(List<AdImage> ads) {
		// The delete and the inserts commit together; if anything throws before
		// setTransactionSuccessful, endTransaction rolls back and the old ads stay. An empty list
		// leaves the table empty.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("ad_image", null, null);
			for (AdImage ad : ads) {
				ContentValues values = new ContentValues();
				values.put("imgUrl", ad.getImgUrl());
				values.put("shopUrl", ad.getShopUrl());
				db.insert("ad_image", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public List<AdImage> selectAll() {
		List<AdImage> ads = new ArrayList<AdImage>();
		// Ordering by id returns ads in the order replaceAll inserted them, which is the server's
		// order.
		Cursor c = helper.getReadableDatabase().query("ad_image", new String[] { "imgUrl", "shopUrl" }, null, null,
				null, null, "id");
		try {
			while (c.moveToNext()) {
				ads.add(new AdImage(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return ads;
	}

	public void close() {
		helper.close();
	}

}
