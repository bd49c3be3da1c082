/*
 * Reads and writes saved logins, one row per userId; getLast returns the row with the highest
 * rowid. Each getInstance opens a fresh helper that the caller must close.
 */
package com.peldelia.gamelunesdk.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.DBHelper;

/**
 * 本地用户表; 每次使用后 close
 */
public class UserDao {

	private final DBHelper helper;

	private UserDao(Context context) {
		helper = new DBHelper(context);
	}

	public static UserDao getInstance(Context context) {
		return new UserDao(context);
	}

	/**
	 * 保存(替换)用户, 使其成为最后登陆的用户
	 */
	public void save(User user) {
		ContentValues values = new ContentValues();
		values.put("userId", user.getUserId());
		values.put("openId", user.getOpenId());
		values.put("nickName", user.getNickName());
		values.put("userType", user.getUserType());
		values.put("accessToken", user.getAccessToken());
		values.put("accessExpires", user.getAccessExpires());
		values.put("refreshToken", user.getRefreshToken());
		values.put("refreshExpires", user.getRefreshExpires());
		// replace deletes any row with the same userId and inserts anew, so the row gets a rowid
		// above the existing ones and getLast then returns it.
		helper.getWritableDatabase().replace("user", null, values);
	}

	/**
	 * 最后登陆的用户, 没有则返回 null
	 */
	public User getLast() {
		// Newest rowid first, limited to one row; an empty table gives null.
		Cursor c = helper.getReadableDatabase().query("user", null, null, null, null, null, "rowid DESC", "1");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// Columns are looked up by name, so a column missing from the table throws
			// IllegalArgumentException.
			return new User(c.getString(c.getColumnIndexOrThrow("userId")),
					c.getString(c.getColumnIndexOrThrow("openId")),
					c.getString(c.getColumnIndexOrThrow("nickName")),
					c.getString(c.getColumnIndexOrThrow("userType")),
					c.getString(c.getColumnIndexOrThrow("accessToken")),
					c.getLong(c.getColumnIndexOrThrow("accessExpires")),
					c.getString(c.getColumnIndexOrThrow("refreshToken")),
					c.getLong(c.getColumnIndexOrThrow("refreshExpires")));
		} finally {
			c.close();
		}
	}

	public void deleteById(String userId) {
		helper.getWritableDatabase().delete("user", "userId = ?", new String[] { userId });
	}

	public void close() {
		helper.close();
	}

}
