/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService interface that
 * ships in the billing library), registered with Robolectric so that BillingProcessor and
 * IabHelper both bind it. It keeps a product catalog, what the user owns and what was consumed.
 * Its buy screen answers unpaid (the user cancels); only a test's own call to sell() makes it sell.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ALREADY_OWNED = 7, NOT_OWNED = 8;
    private final Application app;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>(); // sku -> purchase data
    public final List<String> consumed = new ArrayList<String>();
    private boolean sells;
    private String[] pendingBuy; // {sku, developer payload}
    private int orders;

    /** Registers the service for the billing BIND intent of the running application. */
    public static PlayBillingService install(Application app) {
        PlayBillingService service = new PlayBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        return service;
    }

    private PlayBillingService(Application app) {
        this.app = app;
    }

    public void addProduct(String sku, String title, long priceMicros, String currency) throws JSONException {
        catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", title).put("price", String.format("%s %.2f", currency, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
    }

    /** Test only: the buy screen sells instead of being cancelled. */
    public void sell(boolean sell) {
        sells = sell;
    }

    /**
     * The buy screen's answer to activity, which started it: cancelled, or when selling a
     * purchase with an empty signature (no key signs it). Returns the result it gave, or null when
     * no buy is waiting.
     */
    public Intent answer(Activity activity) throws JSONException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (pendingBuy == null || request == null) {
            return null;
        }
        Intent result = new Intent();
        if (sells) {
            String data = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", app.getPackageName())
                    .put("productId", pendingBuy[0]).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", pendingBuy[1])
                    .put("purchaseToken", "token-" + orders).toString();
            owned.put(pendingBuy[0], data);
            // The real service signs the purchase data with the developer's key; this stub always
            // returns an empty signature, so any check against a public key refuses the purchase.
            result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
        } else {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        pendingBuy = null;
        System.out.println("[play billing] buy screen " + (sells ? "sold" : "cancelled (unpaid)"));
        shadowOf(activity).callOnActivityResult(request.requestCode, sells ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores apiVersion and packageName, where the real service answers 3 for an API version
        // it does not support.
        return "inapp".equals(type) || "subs".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) details.add(catalog.get(sku).toString());
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        if (owned.containsKey(sku)) return response(ALREADY_OWNED);
        if (!catalog.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        pendingBuy = new String[] { sku, payload };
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores continuationToken and returns every owned in-app purchase at once with empty
        // signatures; the real service pages long lists and signs each item, and here
        // subscriptions always come back empty.
        Map<String, String> items = "inapp".equals(type) ? owned : new LinkedHashMap<String, String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) signatures.add("");
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(items.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            try {
                if (new JSONObject(purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    consumed.add(owned.remove(purchase.getKey()));
                    return OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String payload) {
        // This and the two methods below always answer 3 here, while the real service supports
        // them from the API versions that added them.
        return response(UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams) {
        return response(UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
