/*
 * Drives Pay.pay from a Robolectric activity, takes the Intent it starts, and lets WalletStandIn
 * answer by writing one line to the local socket named in that Intent's "n" extra. Results of
 * answered payments arrive asynchronously, so those tests call waitFor, which idles the main
 * looper until a list fills; refusals before any Intent starts are checked right away.
 */
package com.calranix.dcpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wallet.WalletStandIn;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    static final String ORDER = SignedOrderTest.ORDER + "&merchantName=shop";

    public static class MerchantActivity extends Activity {
        final List<Message> messages = new ArrayList<>();
        Handler payHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    public static class PlainActivity extends Activity {
    }

    private final MerchantActivity activity = Robolectric.setupActivity(MerchantActivity.class);
    private final List<PayResult> results = new ArrayList<>();

    private void payAndAnswer(WalletStandIn wallet, Pay.OnPayListener listener) throws Exception {
        Pay.pay(activity, ORDER, listener);
        wallet.pay(shadowOf(activity).getNextStartedActivity());
    }

    private void waitFor(List<?> list) throws InterruptedException {
        // Polls at most 300 times, 10 ms apart, about 3 s, idling the main looper each time so
        // posted results run; on timeout it returns quietly and the assertions fail instead.
        for(int i = 0; i < 300 && list.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void walletAnswerSuccessReachesTheListenerAfterAnEmptyOne() throws Exception {
        Pay.pay(activity, ORDER, results::add);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.calranix.coin.pay", intent.getAction());
        JSONObject params = new JSONObject(intent.getStringExtra("PAY_REQUEST_PARAMS"));
        assertEquals("r1", params.getString("refBizNo"));
        assertEquals(ORDER, params.getString("o"));

        // The empty line comes first and is expected to yield no result, so the server must keep
        // accepting and only the "success" line reaches the listener.
        new WalletStandIn().answering("").pay(intent);
        new WalletStandIn().answering("success").pay(intent);
        waitFor(results);
        assertEquals(1, results.size());
        PayResult result = results.get(0);
        assertTrue(result.isSuccess());
        assertEquals(PayResult.RESULT_CODE_SUCCESS, result.getResultCode());
        // Messages read as [label][detail]; success carries an empty detail.
        assertEquals("[成功][]", result.getErrorMessage());
        assertEquals("r1", result.refBizNo);
        assertEquals("shop", result.merchantName);
    }

    @Test
    public void unpaidAnswerIsAFailure() throws Exception {
        payAndAnswer(new WalletStandIn(), results::add);
        waitFor(results);
        assertFalse(results.get(0).isSuccess());
        assertEquals(PayResult.RESULT_CODE_FAILURE_MASK, results.get(0).getResultCode());
        assertEquals("m1", results.get(0).merchantId);
    }

    @Test
    public void badOrdersAreRefusedWithoutAWallet() {
        // Null, blank, an order without sign, and an attach key with no = are each expected to be
        // refused with invalid params before any activity starts.
        for(String order : new String[] {null, "  ", SignedOrderTest.ORDER.replace("&sign=c2ln==", ""), SignedOrderTest.ORDER + "&attach"}) {
            Pay.pay(activity, order, results::add);
        }
        assertEquals(4, results.size());
        for(PayResult result : results) {
            assertEquals(PayResult.RESULT_CODE_FAIL_INVALID_PARAMS, result.getResultCode());
            assertTrue(result.getErrorMessage(), result.getErrorMessage().startsWith("[无效的参数]["));
        }
        // The third order lacks sign, and its message names that field as sign = null.
        assertTrue(results.get(2).getErrorMessage().contains("sign = null"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoListenerTheResultGoesToPayHandler() throws Exception {
        payAndAnswer(new WalletStandIn(), null);
        waitFor(activity.messages);
        assertEquals(PayResult.PAY_RESULT_MESSAGE, activity.messages.get(0).what);
        assertEquals("r1", ((PayResult) activity.messages.get(0).obj).refBizNo);

        // Null order, null listener and an activity with no payHandler: the only requirement is
        // that the call does not throw.
        Pay.pay(Robolectric.setupActivity(PlainActivity.class), null, null);
    }

    @Test
    public void noWalletInstalledFailsTheCall() {
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity resolves the Intent, as when no wallet is
        // installed.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        Pay.pay(activity, ORDER, results::add);
        assertEquals(PayResult.RESULT_CODE_FAIL_CALL_PAY, results.get(0).getResultCode());
        assertTrue(results.get(0).getErrorMessage(), results.get(0).getErrorMessage().contains("ActivityNotFoundException"));
    }
}
