/*
 * Runs one payment hand-off. It builds a one-off socket name, opens a RemoteBinder on it, then
 * starts an activity for the pay action with the order's encoded form and the socket name as
 * extras. The reply text comes back through the socket callback and is reposted to the main
 * thread. There it closes the connection and is parsed into a PayResult for the listener. The
 * connection field is the state shared by startRemote, stopRemote and that callback.
 */
package com.calranix.dcpay;

import app.logging.LogUtils;
import app.crypto.Sha1Digests;
import app.device.DeviceId;
import app.remote.socket.RemoteBinder;
import app.remote.socket.ResultCallback;
import app.thread.MainThreadPoster;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import java.util.UUID;

class PayInner {

    private RemoteBinder connection;

    public void pay(final Context context, final SignedOrder signedOrder, final Pay.OnPayListener listener) {

        LogUtils.setAppContext(context);

        final String signedOrderStr = signedOrder.toJsonStr();

        String localServerName = generateLocalSocketName(context, signedOrder);

        // The connection is opened before the activity is launched, and it is torn down again
        // below if the launch throws.
        startRemote(localServerName, signedOrder, listener);

        Intent intent = new Intent("com.calranix.coin.pay");
        intent.putExtra("PAY_REQUEST_PARAMS", signedOrderStr);
        intent.putExtra("n", localServerName);
        try {
            // When no activity handles the action, startActivity throws ActivityNotFoundException.
            // It is rethrown after cleanup so Pay reports it as a call failure.
            context.startActivity(intent);
        } catch(RuntimeException e) {
            stopRemote();
            throw e;
        }

    }

    private void startRemote(String localServerName, final SignedOrder signedOrder, final Pay.OnPayListener listener) {
        connection = new RemoteBinder(localServerName);
        connection.setCallback(new ResultCallback() {
            @Override
            public void onResult(final String result) {
                // Moves the reply from whatever thread RemoteBinder calls back on to the main
                // thread, where the listener then runs.
                MainThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        onRemoteCallback(result, signedOrder, listener);
                    }
                });
            }

            @Override
            public void onClosed() {}
        });
        connection.connect();
    }

    /**
     * Errors from disconnect are only logged. Clearing the field makes a later call do nothing.
     */
    private void stopRemote() {
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch(Exception e) {
            LogUtils.logVerboseAt("PayInner", "unregisterRemoteCallback()", "Exception: " + e);
        }
    }

    final void onRemoteCallback(String resultStr, SignedOrder req, Pay.OnPayListener listener) {
        // An empty reply is ignored and the connection stays open, so a later non-empty reply can
        // still finish the payment.
        if(TextUtils.isEmpty(resultStr)) {
            LogUtils.logVerboseAt("PayInner", "onRemoteCallback()", "resultStr isEmpty");
            return;
        }
        // The connection is closed before parsing, so a parse failure still releases it.
        stopRemote();
        LogUtils.logVerboseAt("PayInner", "onRemoteCallback()", "resultStr = " + resultStr);
        if(listener != null) {
            try {
                PayResult payResult = PayResult.parse(req, resultStr);
                listener.onPayResult(payResult);
            } catch(Exception e) {
                LogUtils.logVerboseAt("PayInner", "onRemoteCallback()", "Exception: " + e);
            }
        }
    }

    /**
     * The name is the SHA-1 digest of the timestamp, a random UUID and the device id, concatenated
     * and Base64-encoded without padding or line breaks. A 20-byte digest gives 27 characters. If
     * any step throws, the remaining parts stay null and are appended as the text "null".
     */
    private String generateLocalSocketName(Context context, SignedOrder signedOrder) {
        String timestamp = null;
        String uuid = null;
        String deviceID = null;
        try {
            timestamp = System.currentTimeMillis() + "";
            uuid = UUID.randomUUID().toString();
            deviceID = DeviceId.getDeviceId(context);
        } catch(Exception e) {
            LogUtils.logVerboseAt("PayInner", "nameLocalSocketServer()", "gen Exception: " + e);
        }
        String name  = new StringBuilder().append(timestamp)
                .append(uuid)
                .append(deviceID).toString();
        byte[] sha1Bytes = Sha1Digests.digestString(name);
        return Base64.encodeToString(sha1Bytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

}
