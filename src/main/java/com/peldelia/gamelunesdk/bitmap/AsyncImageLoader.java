/*
 * Shows a remote image in an ImageView, looking first in memory, then in the file cache, then on
 * the network. Only a memory hit is applied on the calling thread; otherwise a new thread
 * downloads and decodes the file, and the main looper then stores the bitmap in memory and sets
 * it, so the view is touched only on the main thread.
 */
package com.peldelia.gamelunesdk.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.google.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 图片加载: 内存缓存, 否则文件缓存, 否则网络(子线程); 在主线程设置到 ImageView
 */
public class AsyncImageLoader {

	private final MemoryCache memoryCache;
	private final FileCache fileCache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context, MemoryCache memoryCache, FileCache fileCache) {
		this.memoryCache = memoryCache;
		this.fileCache = fileCache;
	}

	public void loadBitmap(final ImageView imageView, final String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				// A failed download or an undecodable file leaves the view as it was, with no
				// retry.
				if (loaded == null) {
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						memoryCache.put(url, loaded);
						imageView.setImageBitmap(loaded);
					}
				});
			}
		}).start();
	}

	private Bitmap load(String url) {
		File file = fileCache.getFile(url);
		if (!file.exists()) {
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (Exception e) {
				MLog.e(Constants.TAG, "loadBitmap: " + url, e);
				// Drops the partly written cache file so the next load downloads again instead of
				// decoding a truncated file.
				file.delete();
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

}
