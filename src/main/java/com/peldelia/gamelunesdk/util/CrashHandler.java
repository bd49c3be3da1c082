/*
 * Process-wide uncaught exception handler kept as one shared instance. init installs it as the
 * default handler and remembers the previous one. Each crash is then logged, reported to the
 * registered callback and passed on to that previous handler.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;

import com.peldelia.google.MLog;

/**
 * 未捕获异常处理: 先通知 OncrashHandler, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public interface OncrashHandler {
		void onCrashHandler(Throwable ex);
	}

	private static final CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private OncrashHandler oncrashHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, OncrashHandler oncrashHandler) {
		this.oncrashHandler = oncrashHandler;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The check keeps the handler from chaining to itself when init runs twice; a second call
		// only replaces the callback.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MLog.e(Constants.TAG, "uncaughtException", ex);
		oncrashHandler.onCrashHandler(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

}
