/*
 * Keeps bitmaps by URL in an LRU cache measured in bytes, since sizeOf returns each bitmap's byte
 * count; a 256 MB heap limit gives 32 MB.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存图片缓存, 最多占用可用内存的 1/8
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

}
