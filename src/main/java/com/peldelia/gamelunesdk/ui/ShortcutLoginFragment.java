/*
 * Quick-login screen for the most recently stored local user. It shows that user's nickname and
 * open id, and offers two actions: log in again with the stored refresh token, or switch to the
 * login choice. The refresh callback wraps the shared login listener from Request. It passes
 * successes straight through and turns an expired refresh token into a return to
 * LoginSelectFragment.
 */
package com.peldelia.gamelunesdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;

/**
 * 快速登陆: 以最后登陆的本地用户重新登陆
 */
public class ShortcutLoginFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_shortcutlogin"), container, false);
		UserDao userDao = UserDao.getInstance(activity);
		final User user = userDao.getLast();
		// The DAO is closed right after the read; the User object it returned is kept and used
		// later by the click handler.
		userDao.close();
		((TextView) view.findViewById(Resource.getId(activity, "peldelia_tv_user")))
				.setText(user.getNickName() + "\n" + user.getOpenId());

		view.findViewById(Resource.getId(activity, "peldelia_btn_enter")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.show();
				// The standard login listener is built before the request so that the wrapper
				// below can hand both outcomes to it.
				final HttpCallbackListener login = Request.getInstance().loginListener(activity, progressBar);
				Request.getInstance().reflushTokenLogin(activity, user.getRefreshToken(), user.getUserId(),
						new HttpCallbackListener() {
							@Override
							public void onSuccess(String url, String data, String time) {
								login.onSuccess(url, data, time);
							}

							@Override
							public void onFailure(String url, int statusCode, HttpRequest.Error error) {
								// Only a refused status with res 4 is handled here. Every other
								// failure, including other refused codes, goes through the shared
								// login listener, which receives the same url, status and error.
								if (statusCode == HttpRequest.STATUS_REFUSED && error.res == 4) {
									// refresh token 过期, 重新选择登陆方式
									progressBar.cancel();
									Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_login_token_overdue"),
											Toast.LENGTH_LONG).show();
									showFragment(new LoginSelectFragment(), "LoginSelectFragment");
								} else {
									login.onFailure(url, statusCode, error);
								}
							}
						});
			}
		});
		view.findViewById(Resource.getId(activity, "peldelia_btn_switch")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(new LoginSelectFragment(), "LoginSelectFragment");
			}
		});
		return view;
	}

}
