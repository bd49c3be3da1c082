/*
 * Logs every broadcast it receives and passes Play Store install-referrer intents to Kochava's
 * ReferralCapture, which gets the original context and intent.
 */
package com.peldelia.gamelunesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.google.MLog;
import com.kochava.android.tracker.ReferralCapture;

public class PeldeliaSDKReceiver extends BroadcastReceiver {
	
	private int poll;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.i(Constants.TAG,"PeldeliaSDKReceiver"); 
		
	    if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
	    	MLog.i(Constants.TAG,"com.android.vending.INSTALL_REFERRER"); 
			// A new ReferralCapture is created for each referrer broadcast, and the context and
			// intent are passed to it unchanged.
			ReferralCapture referralCapture = new ReferralCapture();
			referralCapture.onReceive(context, intent);
		} else if( intent.getAction().equals("com.peldelia.POLLBILLING") ) {
		}
	}


}
