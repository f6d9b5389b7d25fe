/*
 * Shows the merchant-side flow with no listener: the activity calls Pay.pay in onCreate, so the
 * result is expected as a PAY_RESULT_MESSAGE on its payHandler field, which prints it and sets
 * answered. The test starts the activity, lets WalletStandIn answer the Intent it started, then
 * idles the main looper until answered is set.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calranix.dcpay.Pay;
import com.calranix.dcpay.PayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wallet.WalletStandIn;

/**
 * The example: a merchant screen that pays one signed order and prints the result. Robolectric
 * plays the host, and the wallet stand-in answers (unpaid). Run: mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    public static class MerchantActivity extends Activity {

        static final String ORDER = "merchantId=m100&refBizNo=order-1&coinId=1&toAddr=addr1&amount=0.01&sign=c2lnbg==";

        boolean answered;

        Handler payHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Other message codes on this handler are ignored.
                if(msg.what == PayResult.PAY_RESULT_MESSAGE) {
                    PayResult result = (PayResult) msg.obj;
                    System.out.println("order " + result.getRefBizNo() + ": success=" + result.isSuccess() + " " + result.getErrorMessage());
                    answered = true;
                }
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Pay.pay(this, ORDER, null);
        }
    }

    @Test
    public void payOneOrder() throws Exception {
        MerchantActivity activity = Robolectric.setupActivity(MerchantActivity.class);
        new WalletStandIn().pay(shadowOf(activity).getNextStartedActivity());
        // At most 300 polls of 10 ms, about 3 s; nothing is asserted, so a missing answer only
        // leaves nothing printed.
        for(int i = 0; i < 300 && !activity.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
