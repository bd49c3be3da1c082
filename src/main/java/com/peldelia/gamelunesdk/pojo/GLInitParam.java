/*
 * Mutable settings bean for SDK initialization, holding a game id, a game secret key, a game
 * public key, a Google public key, a language code and a Kochava app GUID, each with a plain
 * getter and setter.
 */
package com.peldelia.gamelunesdk.pojo;

public class GLInitParam{
	private String gameId;//游戏ID SDK申请的id
	private String gameSecretKey;//游戏加密私密key SDK申请的密钥
	private String googlePublicKey;//谷歌的public key
	private String gamePublicKey;
	/**
	 * Only lan has a default; every other field stays null until its setter is called.
	 */
	private String lan="zh";//语言，默认"zh"中文
	private String kochavaAppGuid;    //kochava 统计需要的appid

	
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getGameSecretKey() {
		return gameSecretKey;
	}
	public void setGameSecretKey(String gameSecretKey) {
		this.gameSecretKey = gameSecretKey;
	}
	public String getGamePublicKey() {
		return gamePublicKey;
	}
	public void setGamePublicKey(String gamePublicKey) {
		this.gamePublicKey = gamePublicKey;
	}
	public String getGooglePublicKey() {
		return googlePublicKey;
	}
	public void setGooglePublicKey(String googlePublicKey) {
		this.googlePublicKey = googlePublicKey;
	}
	public String getLan() {
		return lan;
	}
	public void setLan(String lan) {
		this.lan = lan;
	}
	
	
	public String getKochavaAppGuid() {
		return kochavaAppGuid;
	}
	public void setKochavaAppGuid(String kochavaAppGuid) {
		this.kochavaAppGuid = kochavaAppGuid;
	}
	/**
	 * Prints the fields in the order id, secret key, game public key, Google public key, lan and
	 * Kochava GUID, and any unset field prints as "null".
	 */
	@Override
	public String toString() {
		return "GLInitParam [gameId=" + gameId + ", gameSecretKey="
				+ gameSecretKey + ", gamePublicKey=" + gamePublicKey
				+ ", googlePublicKey=" + googlePublicKey + ", lan=" + lan
				+", kochavaAppGuid="+kochavaAppGuid+ "]";
	}
	
	
	
}
