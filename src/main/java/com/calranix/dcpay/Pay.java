/*
 * Turns a caller's signed order string into a SignedOrder and hands it to PayInner, which starts
 * the payment. Each early failure is delivered to a listener as a PayResult instead of being
 * thrown: a null string, a parse error, an order rejected by isValid, or an exception from
 * PayInner. With no listener supplied, InnerOnPayListener is used. It reads a Handler from a field
 * named payHandler on the context's own class and sends the result to it as a message whose what
 * code is PAY_RESULT_MESSAGE.
 */
package com.calranix.dcpay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import app.logging.LogUtils;
import app.reflect.ReflectUtils;

public class Pay {

    public static void pay(Context context, String signedOrderStr, OnPayListener payListener) {

        LogUtils.logVerboseAt("Pay", "pay()", "signedOrderStr: " + signedOrderStr + ", listener: " + payListener);

        OnPayListener listener = payListener;

        // The default listener keeps the context so it can find that context's payHandler field
        // when a result arrives.
        if(listener == null) {
            listener = new InnerOnPayListener(context);
        }

        if(signedOrderStr == null) {
            LogUtils.logErrorAt("Pay", "pay()", "signedOrderStr == null");
            if(listener != null) {
                listener.onPayResult(new PayResult(PayResult.RESULT_CODE_FAIL_INVALID_PARAMS, null, "signedOrderStr == null"));
            }
            return;
        }

        SignedOrder signedOrder;

        try {
            // Exceptions here come from malformed segments or from missing required keys inside
            // SignedOrder.parse.
            signedOrder = SignedOrder.parse(signedOrderStr);
        } catch(Exception e) {
            LogUtils.logVerboseAt("Pay", "pay()", "SignedOrder.parse Exception:" + e);
            if(listener != null) {
                listener.onPayResult(new PayResult(PayResult.RESULT_CODE_FAIL_INVALID_PARAMS, null, e.toString()));
            }
            return;
        }

        // SignedOrder.parse returns null for input that is blank after trimming, so such input is
        // reported here with an empty detail.
        if(signedOrder == null || !signedOrder.isValid()) {
            if(listener != null) {
                listener.onPayResult(new PayResult(PayResult.RESULT_CODE_FAIL_INVALID_PARAMS, null, ""));
            }
            return;
        }

        try {
            // Exceptions thrown while starting the payment, such as no activity answering the
            // intent, are reported as RESULT_CODE_FAIL_CALL_PAY.
            new PayInner().pay(context, signedOrder, listener);
        } catch(Exception e) {
            LogUtils.logVerboseAt("Pay", "pay()", "payInner.pay Exception: " + e);
            if(listener != null) {
                listener.onPayResult(new PayResult(PayResult.RESULT_CODE_FAIL_CALL_PAY, null, e.toString()));
            }
        }

    }

    public interface OnPayListener {
        void onPayResult(PayResult payResult);
    }

    private static class InnerOnPayListener implements OnPayListener {

        Context context;

        InnerOnPayListener(Context context) {
            this.context = context;
        }

        @Override
        public void onPayResult(PayResult payResult) {
            final Handler handler = getHandler(context);
            // The result is dropped, after a log line, when the field is missing or holds null.
            if(handler == null) {
                return;
            }
            Message payMessage = handler.obtainMessage(PayResult.PAY_RESULT_MESSAGE, payResult);
            handler.sendMessage(payMessage);
        }

        private Handler getHandler(Context context) {

            // getDeclaredField searches only the exact runtime class, so a payHandler field
            // declared on a superclass is not found.
            String contextClazzName = context.getClass().getName();
            String payHandlerFieldName = "payHandler";
            ReflectUtils.ReflectResult handlerResult = ReflectUtils.readField(context, contextClazzName, payHandlerFieldName);

            if(handlerResult == null || !handlerResult.success) {
                LogUtils.logVerboseAt("InnerOnPayListener", "getHandler()", contextClazzName + " has no " + payHandlerFieldName);
                return null;
            }

            return (Handler) handlerResult.value;
        }
    }

}
