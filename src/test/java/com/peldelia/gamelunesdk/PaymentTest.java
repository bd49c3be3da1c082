/*
 * Runs recharge through the SDK pay flow against the stub SDK server and stub store. SdkServer's
 * static token lifetimes make tokens expire on demand. The signature check refuses these
 * purchases, so purchasedBehindTheCheck calls the billing handler directly as if it had passed.
 * tokensLastAgain restores the lifetimes after each test, since static values outlive the test
 * that set them.
 */
package com.peldelia.gamelunesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.cs.tank.Game;
import com.cs.tank.Launch;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.ui.PaidActivity;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.SdkServer;

/** Recharge through the SDK pay flow, tokens, and what lies behind the purchase check. */
public class PaymentTest extends Game {
    /**
     * The full item id that recharge with price 499 and last field 2 maps to.
     */
    static final String PACK2 = "com.peldelia.tankwars.android.pack2";

    @After
    public void tokensLastAgain() {
        // Two hours for access tokens, and 30 × 24 × 3600 seconds (thirty days) for refresh
        // tokens.
        SdkServer.accessSeconds = 7200;
        SdkServer.refreshSeconds = 30 * 24 * 3600;
    }

    /** The purchase as the billing handler gets it once the signature check passed. */
    private static void purchasedBehindTheCheck(String productId) throws Exception {
        // Loads owned purchases so PACK2's details exist; those details are always PACK2's, so
        // another productId hands the handler a mismatched purchase.
        BillingProcessor bp = (BillingProcessor) field(PeldeLiaSDK.getInstance(), "bp");
        bp.loadOwnedPurchasesFromGoogle();
        ((BillingProcessor.IBillingHandler) field(bp, "eventHandler")).onProductPurchased(productId,
                bp.getPurchaseTransactionDetails(PACK2));
        // Lets the consume and completion work started by the handler finish.
        Launch.settle();
    }

    @Test
    public void aPaidPurchaseIsConsumedCompletedAndReportedToTheGame() throws Exception {
        login();
        Launch.store.sell(true);
        lua("recharge,a_b_c_d_e_2,499");
        assertTrue("the placeholder key refuses the purchase", server().logs.get(server().logs.size() - 1).contains("errorCode=102"));
        purchasedBehindTheCheck(PACK2);
        // The store saw exactly one consume.
        assertEquals(1, Launch.store.consumed.size());
        // The game activity logged the completed order, whose price 4.99 comes from the command's
        // 499.
        assertTrue(ShadowLog.getLogsForTag("TANK-AppActivity").stream().anyMatch(log -> log.msg.startsWith(
                "2====={\"orderId\":\"GL1\",\"productId\":\"" + PACK2 + "\",\"payType\":\"google\",\"price\":\"4.99\"")));
        // The standard purchase event carries the user, the USD price and the order id, with the
        // SKU as receipt id.
        assertTrue(tracker().get(tracker().size() - 1).matches("eventStandard \\{type=Purchase, userId=u\\d+, currency=USD, price=4.99, orderId=GL\\d+, receiptId=" + PACK2 + ", referralFrom=google\\}"));
        lua("recharge,a_b_c_d_e_2,499"); // no unfinished order: straight to Google pay
        assertTrue(tracker().get(tracker().size() - 1).startsWith("event peldelia_start_pay"));
    }

    @Test
    public void anotherProductOrAnUnknownErrorIsNotCompleted() throws Exception {
        login();
        Launch.store.sell(true);
        lua("recharge,a_b_c_d_e_2,499");
        // The handler is told pack7 while the details are pack2's, so the order must not complete.
        purchasedBehindTheCheck("com.peldelia.tankwars.android.pack7");
        // its failed consume is logged too, by a request that may reach the server first
        assertTrue(server().logs.stream().anyMatch(log -> log.contains("orderProductId 错误")));
        // Swaps the stub for a server on the same host and port that answers 500 to everything and
        // counts requests.
        SdkServer.stop();
        AtomicInteger tries = new AtomicInteger();
        URI address = new URI(serverUrl());
        HttpServer broken = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        broken.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        try {
            purchasedBehindTheCheck(PACK2);
        } finally {
            broken.stop(0);
        }
        assertEquals(4, tries.get()); // completePayment and three retries
        // Once the retries give up, the progress dialog must be dismissed.
        assertFalse(((android.app.Dialog) field(PeldeLiaSDK.getInstance(), "progressBar")).isShowing());
    }

    @Test
    public void unfinishedOrdersBringThePayDialogThenOtherPay() throws Exception {
        login();
        lua("recharge,a_b_c_d_e_2,499");
        // The first recharge left an unfinished order, so this one shows the pay choice dialog,
        // whose other pay button has no listener yet.
        lua("recharge,a_b_c_d_e_2,499");
        assertFalse("without other pay", Launch.find("peldelia_btn_other_pay").hasOnClickListeners());
        tap("peldelia_btn_google_pay");
        lua("recharge,a_b_c_d_e_2,499");
        tap("peldelia_btn_google_pay");
        lua("recharge,a_b_c_d_e_2,499");
        // By the fourth recharge, the other pay button works and opens the paid web page.
        tap("peldelia_btn_other_pay");
        assertTrue(Launch.top() instanceof PaidActivity);
        WebView web = (WebView) ((ViewGroup) Launch.top().findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page loads from the server's pay/other path with request data that names PACK2.
        assertTrue(page, page.startsWith(serverUrl() + "pay/other?requestData=") && page.contains(PACK2));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndThePayGoesOn() throws Exception {
        // Tokens from this login expire at once; tokens issued afterwards last two hours again.
        SdkServer.accessSeconds = 0;
        login();
        String expired = GLApplication.getInstance().getUser().getAccessToken();
        SdkServer.accessSeconds = 7200;
        lua("recharge,a_b_c_d_e_2,499");
        // The recharge swapped in a fresh access token before paying and then started the Google
        // pay.
        assertFalse(expired.equals(GLApplication.getInstance().getUser().getAccessToken()));
        assertTrue(tracker().get(tracker().size() - 1).startsWith("event peldelia_start_pay"));
    }

    @Test
    public void anExpiredRefreshTokenDeletesTheUserAndLogsOut() throws Exception {
        // With both tokens expired on issue, recharge cannot refresh, so the stored user is
        // deleted and Lua is told logout.
        SdkServer.accessSeconds = 0;
        SdkServer.refreshSeconds = 0;
        login();
        lua("recharge,a_b_c_d_e_2,499");
        assertEquals("logout", toLua().get(toLua().size() - 1));
        assertNull(UserDao.getInstance(Launch.top()).getLast());
    }

    @Test
    public void aRefreshTokenTheServerRefusesDeletesTheUserAndLogsOut() throws Exception {
        SdkServer.accessSeconds = 0;
        login();
        SdkServer.stop(); // a new server knows no token
        SdkServer.start(serverUrl());
        lua("recharge,a_b_c_d_e_2,499");
        // The server's refusal message is shown as a toast before the same logout and deletion.
        assertEquals("token expired", ShadowToast.getTextOfLatestToast());
        assertEquals("logout", toLua().get(toLua().size() - 1));
        assertNull(UserDao.getInstance(Launch.top()).getLast());
    }
}
