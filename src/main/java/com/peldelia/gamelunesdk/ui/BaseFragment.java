/*
 * Shared base for the login screens. onAttach stores the host activity and a progress dialog for
 * subclasses to use. The helper methods show the version label, wire the back button and swap
 * screens. A new screen replaces the content of the container with id peldelia_parent and is
 * pushed on the back stack, and the back button pops it.
 */
package com.peldelia.gamelunesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.Resource;

/**
 * 登陆界面碎片的基类
 */
public class BaseFragment extends Fragment {

	protected Activity activity;
	protected CustomProgressBar progressBar;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast only works while the host is an Activity, and every resource lookup below uses
		// this field.
		activity = (Activity) context;
		progressBar = new CustomProgressBar(activity);
	}

	/**
	 * 显示SDK版本号
	 */
	protected void initVersion(View view) {
		TextView version = (TextView) view.findViewById(Resource.getId(activity, "peldelia_tv_version"));
		version.setText("V" + Constants.SDK_VERSION);
	}

	/**
	 * 返回按钮: 回到上一个登陆界面
	 */
	protected void initBack(View view) {
		view.findViewById(Resource.getId(activity, "peldelia_btn_back")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * 用 fragment 替换当前登陆界面
	 */
	protected void showFragment(Fragment fragment, String name) {
		getFragmentManager().beginTransaction().replace(Resource.getId(activity, "peldelia_parent"), fragment)
				.addToBackStack(name).commit();
	}

}
