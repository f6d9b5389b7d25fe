/*
 * Carries the outcome given to a pay listener: a copy of the order's fields plus a result code, a
 * description looked up from that code, and a detail text. Codes come either from Pay's local
 * checks or from parse, which reads the remote reply text.
 */
package com.calranix.dcpay;

import android.util.SparseArray;

public class PayResult extends SignedOrder {

    public static final int PAY_RESULT_MESSAGE = 1000;

    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_FAILURE_MASK = 0x100;
    public static final int RESULT_CODE_FAIL_INVALID_PARAMS = 0;
    public static final int RESULT_CODE_FAIL_CALL_PAY = 2;

    /**
     * Only SUCCESS (1) and FAIL_INVALID_PARAMS (0) have entries. FAIL_CALL_PAY (2) and 0x100 (256)
     * get the fallback text from lookupMessage.
     */
    private static final SparseArray<String> messages = new SparseArray<String>();

    static {
        messages.put(RESULT_CODE_SUCCESS, "成功");
        messages.put(RESULT_CODE_FAIL_INVALID_PARAMS, "无效的参数");
    }

    private String lookupMessage(int resultCode) {
        String message = messages.get(resultCode);
        return message == null ? "未知错误" : message;
    }

    private int resultCode;
    private String description; // human readable
    private String detail;

    public PayResult(int resultCode, SignedOrder signedOrder, String detail) {
        this.resultCode = resultCode;
        this.description = lookupMessage(resultCode);
        this.detail = detail;
        // copyFrom ignores null, so results built by Pay's local checks carry no order fields.
        copyFrom(signedOrder);
    }

    public static PayResult parse(SignedOrder originalSignedOrder, String payResult) {
        final boolean isSuccess = isSuccessText(payResult);
        // Only the exact text "success" maps to code 1. Anything else, such as "SUCCESS" or
        // "success " with a space, maps to 0x100, which is 256.
        final int resultCode = isSuccess ? RESULT_CODE_SUCCESS : RESULT_CODE_FAILURE_MASK;
        return new PayResult(resultCode, originalSignedOrder, extractExtra(payResult));
    }

    /** is the given text `success`? */
    private static boolean isSuccessText(String payResult) {
        return "success".equals(payResult);
    }

    /** returns the extra details of the given text `payResult`; always empty. */
    private static String extractExtra(String payResult) {
        return "";
    }

    /** is it success. */
    public boolean isSuccess() {
        // Codes 0, 2 and 256 all count as failure.
        return RESULT_CODE_SUCCESS == resultCode;
    }

    /** is it failure. */
    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Each non-null part is wrapped in brackets. A description D with detail "" gives "[D][]".
     */
    public String getErrorMessage() {
        StringBuilder sb = new StringBuilder();
        if(this.description != null) {
            sb.append("[").append(description).append("]");
        }
        if(this.detail != null) {
            sb.append("[").append(detail).append("]");
        }
        return sb.toString();
    }
}
