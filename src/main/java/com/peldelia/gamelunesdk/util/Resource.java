/*
 * Resolves resources by name and type in the running app's package instead of through compile-time
 * ids; each getter only supplies the type string.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;

/**
 * 按名称取资源ID
 */
public class Resource {

	private static int getIdentifier(Context context, String name, String type) {
		// getIdentifier returns 0 for an unknown name, and the int getters pass that 0 back to
		// their callers.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayout(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static String getString(Context context, String name) {
		// An unknown name gives id 0, and getString then throws instead of returning any text.
		return context.getString(getIdentifier(context, name, "string"));
	}

	public static int getStyle(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getColor(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	public static int getDrawable(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

}
