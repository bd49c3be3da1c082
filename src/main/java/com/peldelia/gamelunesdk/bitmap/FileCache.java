/*
 * Maps a URL to a file in a cache subdirectory named by the URL's decimal hashCode, possibly
 * negative.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.content.Context;

import java.io.File;

/**
 * 图片文件缓存, 位于应用缓存目录下的 dirName
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context, String dirName) {
		cacheDir = new File(context.getCacheDir(), dirName);
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

}
