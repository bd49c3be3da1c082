/*
 * Login-method chooser. Each of its three options can be triggered by either a text Button or an
 * ImageButton, and all six share one click handler. Standard login replaces the container's
 * fragment, while other login adds its fragment on top of this one. Device login first requests an
 * auth code over HTTP, then passes the code and the inherited progress bar to Request.deviceLogin.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peldelia.gamelunesdk.http.HttpCallbackListener;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.Request;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import org.json.JSONObject;

/*登陆界面碎片*/
public class LoginSelectFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Each option has a text Button here and a matching ImageButton below, and onClick treats each
	 * pair as one target.
	 */
	private Button btn_login_standard;
	private Button btn_login_device;
	private Button btn_login_other;
	
	private ImageButton imgbtn_login_standard;
	private ImageButton imgbtn_login_device;
	private ImageButton imgbtn_login_other;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(Resource.getLayout(activity, "peldelia_loginselect"), container,
				false);
		
		initVersion(view);
		
		btn_login_standard = (Button) view.findViewById(Resource.getId(activity,
				"peldelia_btn_login_standard"));
		btn_login_device = (Button) view.findViewById(Resource.getId(activity,"peldelia_btn_login_device"));
		btn_login_other = (Button) view.findViewById(Resource.getId(activity,"peldelia_btn_login_other"));
		imgbtn_login_standard = (ImageButton) view.findViewById(Resource.getId(activity,"peldelia_imgbtn_login_standard"));
		imgbtn_login_device = (ImageButton) view.findViewById(Resource.getId(activity,"peldelia_imgbtn_login_device"));
		imgbtn_login_other = (ImageButton) view.findViewById(Resource.getId(activity,"peldelia_imgbtn_login_other"));
		
		// All six views share this listener; onClick tells them apart by comparing the clicked
		// view with the fields.
		btn_login_standard.setOnClickListener(this);
		btn_login_device.setOnClickListener(this);;
		btn_login_other.setOnClickListener(this);
		
		imgbtn_login_standard.setOnClickListener(this);
		imgbtn_login_device.setOnClickListener(this);;
		imgbtn_login_other.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// When Util.isFastClick() returns true, the method returns before any branch, so that tap
		// starts no transaction and no request.
		if(Util.isFastClick()){
			return;
		}
		
		if (v.equals(btn_login_standard)||v.equals(imgbtn_login_standard)) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			StandardLoginFragment fragment = new StandardLoginFragment();
			// replace removes this fragment's view, whereas the other-login branch uses add, which
			// keeps this fragment underneath the new one.
			transaction
					.replace(Resource.getId(getActivity(), "peldelia_parent"), fragment);

			transaction.addToBackStack("StandardLoginFragment");
			transaction.commit();

		} else if (v.equals(btn_login_device)||v.equals(imgbtn_login_device)) {
			// The progress bar is cancelled here on a parse error or an HTTP failure; on success
			// it is passed to deviceLogin instead of being cancelled.
			progressBar.show();
			Request.getInstance().getAuthCode(activity, new HttpCallbackListener() {
				
				@Override
				public void onSuccess(String url, String response, String statusMessage) {
					try {
						// The response must be a JSON object with a string authCode; malformed
						// JSON or a missing key throws JSONException, and the catch below cancels
						// the progress bar.
						JSONObject jo=new JSONObject(response);
						Request.getInstance().deviceLogin(activity, progressBar,jo.getString("authCode"));
					} catch (Exception e) {
						progressBar.cancel();
						e.printStackTrace();
					}
				}
				
				@SuppressLint("ShowToast")
				@Override
				public void onFailure(String url, int statusCode, HttpRequest.Error error) {
					progressBar.cancel();
					// Only STATUS_REFUSED shows error.message as a toast; every other failure only
					// closes the progress bar.
					if (statusCode == HttpRequest.STATUS_REFUSED) {

						Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else if (v.equals(btn_login_other)||v.equals(imgbtn_login_other)) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			
			OtherLoginFragment fragment = new OtherLoginFragment();
			transaction
					.add(Resource.getId(getActivity(), "peldelia_parent"), fragment);

			transaction.addToBackStack("OtherLoginFragment");
			transaction.commit();
		}

	}
	
	/**
	 * Returns true for the back key and false for any other key, and does nothing else.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		
			isConsume = true;
		}
		return isConsume;
	}
}
