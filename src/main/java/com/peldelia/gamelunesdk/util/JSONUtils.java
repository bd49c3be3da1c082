/*
 * Wraps a map as a JSONObject through the org.json map constructor.
 */
package com.peldelia.gamelunesdk.util;

import org.json.JSONObject;

import java.util.Map;

public class JSONUtils {

	/**
	 * Map(可嵌套 Map) 转 JSONObject
	 */
	public static JSONObject fromObject(Map<String, ?> map) {
		return new JSONObject(map);
	}

}
