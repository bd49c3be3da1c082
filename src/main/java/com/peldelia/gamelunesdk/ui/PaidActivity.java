/*
 * Shows a full-screen WebView that loads the server's pay/other page, passing the intent extra
 * requestData URL-encoded as the requestData query parameter.
 */
package com.peldelia.gamelunesdk.ui;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelia.gamelunesdk.util.Resource;

/**
 * 其他支付渠道: 在 WebView 中打开服务器的支付页面, 参数为 extra "requestData"
 */
public class PaidActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(Resource.getString(this, "peldelia_server_url") + "pay/other?requestData="
				+ Uri.encode(getIntent().getStringExtra("requestData")));
	}

}
