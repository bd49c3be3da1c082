/*
 * Lists the device's Google accounts as one button each. Tapping a button shows the shared
 * progress dialog and logs in with that account's name through Request.otherLogin.
 */
package com.peldelia.gamelunesdk.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;

/**
 * 第三方账号登陆: 设备上的 Google 账号
 */
public class OtherLoginFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_otherlogin"), container, false);
		LinearLayout accounts = (LinearLayout) view.findViewById(Resource.getId(activity, "peldelia_ll_accounts"));
		Account[] googleAccounts = AccountManager.get(activity).getAccountsByType("com.google");
		// With no accounts the screen only shows a toast: it still opens, with no buttons and a
		// working back button.
		if (googleAccounts.length == 0) {
			Toast.makeText(activity, Resource.getString(activity, "peldelia_tips_no_account"), Toast.LENGTH_SHORT)
					.show();
		}
		// account is final so that each click listener keeps its own entry; the progress dialog is
		// passed to otherLogin together with the name.
		for (final Account account : googleAccounts) {
			Button button = new Button(activity);
			button.setText(account.name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressBar.show();
					Request.getInstance().otherLogin(activity, progressBar, account.name);
				}
			});
			accounts.addView(button);
		}
		initBack(view);
		return view;
	}

}
