/*
 * Account-and-password login screen. The login button checks both fields; when both are filled, it
 * shows the progress dialog and passes them to Request.standardLogin. The back button pops to the
 * previous screen.
 */
package com.peldelia.gamelunesdk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;

/**
 * 账号密码登陆
 */
public class StandardLoginFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_standardlogin"), container, false);
		final EditText account = (EditText) view.findViewById(Resource.getId(activity, "peldelia_et_account"));
		final EditText password = (EditText) view.findViewById(Resource.getId(activity, "peldelia_et_password"));
		view.findViewById(Resource.getId(activity, "peldelia_btn_login")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account name is trimmed but the password is not, so spaces typed around a
				// password are sent exactly as typed.
				String name = account.getText().toString().trim();
				String pwd = password.getText().toString();
				// A name made only of spaces trims to empty and is rejected here, before any
				// request is made.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
					Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_input_empty"),
							Toast.LENGTH_SHORT).show();
					return;
				}
				progressBar.show();
				Request.getInstance().standardLogin(activity, progressBar, name, pwd);
			}
		});
		initBack(view);
		return view;
	}

}
