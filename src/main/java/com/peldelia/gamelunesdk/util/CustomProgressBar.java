/*
 * Spinner-only dialog that neither back nor an outside touch can dismiss, so callers must close it
 * themselves.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 网络请求时的模态进度条
 */
public class CustomProgressBar extends Dialog {

	public CustomProgressBar(Context context) {
		super(context);
		setContentView(new ProgressBar(context));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

}
