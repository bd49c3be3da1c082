/*
 * Stand-in for the Kochava tracker's install referrer capture (com.kochava.android.tracker): it
 * logs the referrer it is given under Feature.TAG.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralCapture {
    public void onReceive(Context context, Intent intent) {
        Log.i(Feature.TAG, "referral " + intent.getStringExtra("referrer"));
    }
}
