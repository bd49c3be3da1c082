/*
 * Drives a GoogleJPayDo through init, a refused pay, a store sale, direct purchase-finished and
 * inventory callbacks, and destroy. The shared listener appends one entry to outcome per callback,
 * and each step checks the newest entry, so the steps must run in the order written. A sold
 * purchase carries an empty signature, so it fails the library's check; the later steps call the
 * listeners directly to get past that check.
 */
package com.peldelia.google.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cs.tank.Game;
import com.cs.tank.Launch;
import com.google.android.gms.common.ConnectionResult;
import com.peldelia.google.billing.IabResult;
import com.peldelia.google.billing.Inventory;
import com.peldelia.google.billing.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The billing library's init, pay, activity result and destroy, behind the purchase signature check. */
public class GoogleJPayDoTest extends Game {
    static final String PACK1 = "com.peldelia.tankwars.android.pack1";
    /**
     * Grows by one entry per listener call and is never cleared, so checks read the last element.
     */
    final List<String> outcome = new ArrayList<String>();
    /**
     * Keeps only the error text on failure and drops the signature and sku arguments.
     */
    final GoogleCallbackListener.GooglePayCallbackListener listener = new GoogleCallbackListener.GooglePayCallbackListener() {
        public void onFailed(String error, String sku) {
            outcome.add("failed " + error);
        }

        public void onSuccess(String signature) {
            outcome.add("success");
        }
    };
    final GoogleJPayDo pay = new GoogleJPayDo() {
        public void onConnected(Bundle hint) {
        }

        public void onConnectionSuspended(int cause) {
        }

        public void onConnectionFailed(ConnectionResult result) {
        }
    };

    /** Buys PACK1 for order GL9; the store sells, and the check refuses its unsigned purchase. */
    private Intent buy() throws Exception {
        Launch.store.sell(true);
        pay.payOverseas(game, new GooglePayParamBean(PACK1, "Pack 1", "0.99", "GL9_tank"), PACK1, listener);
        Intent result = Launch.store.answer(game);
        pay.onGoogleSDKActivityResult(10001, Activity.RESULT_OK, result);
        // An empty signature fails verification, but pay still records the purchase data, as the
        // test goes on to read it.
        assertTrue(outcome.toString(), outcome.get(outcome.size() - 1).contains("Signature verification failed"));
        return result;
    }

    private void idle() throws Exception {
        // Reads the helper's fields by reflection and waits for a bound service with no operation
        // in progress before the next call.
        await(() -> field(pay.mHelper, "service") != null && field(pay.mHelper, "asyncOperation") == null);
    }

    @Test
    public void initPayActivityResultAndDestroy() throws Exception {
        String key = "PLACEHOLDER-NOT-A-KEY";
        pay.initOverseas(game, key, new ArrayList<String>(Arrays.asList(PACK1)));
        idle();
        // An empty title makes pay refuse with its parameter error before the store is reached, so
        // outcome holds exactly one entry.
        pay.payOverseas(game, new GooglePayParamBean(PACK1, "", "0.99", "GL9_tank"), PACK1, listener);
        assertEquals(Arrays.asList("failed 支付参数有误!无法支付!"), outcome);

        Intent result = buy();
        // Order id GL9_tank reaches the store as developer payload GL9, the part before the
        // underscore.
        assertEquals("GL9", new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload"));
        assertEquals(result.getStringExtra("INAPP_PURCHASE_DATA"), pay.purchaseData);
        // An empty signature is enough here because calling the listener with response 0 skips the
        // check.
        Purchase purchase = new Purchase(pay.purchaseData, "");
        pay.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "behind the check"), purchase);
        await(() -> outcome.get(outcome.size() - 1).equals("success"));
        assertEquals(1, Launch.store.consumed.size());

        // Only the payload contains GL9, so this purchase no longer matches its order and pay
        // reports a verification failure.
        pay.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "behind the check"),
                new Purchase(pay.purchaseData.replace("GL9", "GL8"), ""));
        assertEquals("failed Faild: verification failed", outcome.get(outcome.size() - 1));

        // Leaves a second purchase owned but not consumed.
        buy();
        pay.initOverseas(game, key, new ArrayList<String>(Arrays.asList(PACK1)));
        idle();
        // Re-init alone has not consumed it; the inventory callback below does.
        assertEquals(1, Launch.store.consumed.size());
        Inventory owned = new Inventory();
        // addPurchase is reached by reflection through setAccessible.
        Method add = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        add.setAccessible(true);
        add.invoke(owned, new Purchase(pay.purchaseData, ""));
        pay.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "behind the check"), owned);
        await(() -> Launch.store.consumed.size() == 2);

        pay.onGoogleSDKDestroy();
        assertNull(pay.mHelper);
    }
}
