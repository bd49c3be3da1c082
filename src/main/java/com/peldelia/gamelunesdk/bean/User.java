/*
 * Immutable record of one logged-in user, built by Request.paresJsonForUser and UserDao.getLast
 * and stored by UserDao.save, whose columns match these fields one for one.
 */
package com.peldelia.gamelunesdk.bean;

/**
 * 登陆用户; 过期时间为毫秒时间戳
 */
public class User {

	private final String userId;
	private final String openId;
	private final String nickName;
	private final String userType;
	private final String accessToken;
	/**
	 * An absolute time, not a duration: server time plus the lifetime in seconds times 1000, so
	 * time 5000 and lifetime 30 give 35000; refreshExpires is derived the same way.
	 */
	private final long accessExpires;
	private final String refreshToken;
	private final long refreshExpires;

	public User(String userId, String openId, String nickName, String userType, String accessToken,
			long accessExpires, String refreshToken, long refreshExpires) {
		this.userId = userId;
		this.openId = openId;
		this.nickName = nickName;
		this.userType = userType;
		this.accessToken = accessToken;
		this.accessExpires = accessExpires;
		this.refreshToken = refreshToken;
		this.refreshExpires = refreshExpires;
	}

	public String getUserId() {
		return userId;
	}

	public String getOpenId() {
		return openId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getUserType() {
		return userType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getRefreshExpires() {
		return refreshExpires;
	}

}
