/*
 * Offers a static pay entry point that accepts a payment callback listener.
 */
package com.peldelia.gamelunesdk.pay;

import com.peldelia.gamelunesdk.PeldeLiaCallbackListener;

public class GooglePay {
	
	public static void pay(final PeldeLiaCallbackListener.GameMoonPayCallbackListener callbackListener) {
	}

}
