/*
 * Registers each SDK activity with PeldeliaManager when it is created and removes it when
 * destroyed, so that finishAllActivity can close every open SDK screen at once.
 */
package com.peldelia.gamelunesdk.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peldelia.gamelunesdk.util.PeldeliaManager;

/**
 * SDK 界面的基类, 加入 PeldeliaManager 的 Activity 栈
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PeldeliaManager.getPeldeliaManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		PeldeliaManager.getPeldeliaManager().removeActivity(this);
		super.onDestroy();
	}

}
