/*
 * User center screen: it shows the current user's nickname and open id from GLApplication, and
 * logs out through PeldeLiaSDK.GLLogout.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.ui.BaseActivity;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.Resource;

/**
 * 用户中心: 当前用户和注销
 */
public class UserCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resource.getLayout(this, "peldelia_usercenter"));
		User user = GLApplication.getInstance().getUser();
		// With no logged-in user the two labels keep their layout text, and the logout button is
		// still wired.
		if (user != null) {
			((TextView) findViewById(Resource.getId(this, "peldelia_tv_name"))).setText(user.getNickName());
			((TextView) findViewById(Resource.getId(this, "peldelia_tv_openid"))).setText(user.getOpenId());
		}
		findViewById(Resource.getId(this, "peldelia_btn_logout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PeldeLiaSDK.getInstance().GLLogout();
			}
		});
	}

	/**
	 * 不注销离开时恢复浮标
	 */
	@Override
	public void onBackPressed() {
		// Leaving with back restores the float button before the activity finishes; the logout
		// click takes a separate path and does not pass through here.
		PeldeLiaSDK.getInstance().createFloatButton();
		super.onBackPressed();
	}

}
