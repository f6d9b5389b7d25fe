/*
 * Holds a merchant order as flat string fields. parse reads an ampersand-separated key=value
 * string, checks the required keys and records the trimmed input in rawOrder. toJsonStr encodes
 * every field, plus rawOrder under key "o", through MapEncoder for the paying app. PayResult
 * extends this class and uses copyFrom to carry an order's fields into a result.
 */
package com.calranix.dcpay;

import app.util.MapEncoder;
import app.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

class SignedOrder implements Serializable, Cloneable {

    public String merchantId;
    public String refBizNo;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getRefBizNo() {
        return refBizNo;
    }

    public void setRefBizNo(String refBizNo) {
        this.refBizNo = refBizNo;
    }

    public String getCoinId() {
        return coinId;
    }

    public void setCoinId(String coinId) {
        this.coinId = coinId;
    }

    public String getToAddr() {
        return toAddr;
    }

    public void setToAddr(String toAddr) {
        this.toAddr = toAddr;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTokenAddr() {
        return tokenAddr;
    }

    public void setTokenAddr(String tokenAddr) {
        this.tokenAddr = tokenAddr;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }

    public String getGoodsTag() {
        return goodsTag;
    }

    public void setGoodsTag(String goodsTag) {
        this.goodsTag = goodsTag;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String coinId;
    public String toAddr;
    public String amount;
    public String tokenAddr;
    public String goodsType;
    public String goodsTag;
    public String sign;
    public String payBillNo;
    public String attach;

    public String getPayBillNo() {
        return payBillNo;
    }

    public void setPayBillNo(String payBillNo) {
        this.payBillNo = payBillNo;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getMerchantIcon() {
        return merchantIcon;
    }

    public void setMerchantIcon(String merchantIcon) {
        this.merchantIcon = merchantIcon;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String merchantName;
    public String merchantIcon;
    /**
     * Only parse sets rawOrder; fromMap leaves it null. It is copied by copyFrom and sent as "o"
     * by toJsonStr.
     */
    public String rawOrder;

    /**
     * Copies all fourteen fields, including rawOrder. A null source leaves this object unchanged.
     */
    protected void copyFrom(SignedOrder signedOrder) {
        if(signedOrder == null) {
            return;
        }
        this.amount = signedOrder.amount;
        this.coinId = signedOrder.coinId;
        this.goodsTag = signedOrder.goodsTag;
        this.goodsType = signedOrder.goodsType;
        this.merchantId = signedOrder.merchantId;
        this.refBizNo = signedOrder.refBizNo;
        this.sign = signedOrder.sign;
        this.toAddr = signedOrder.toAddr;
        this.tokenAddr = signedOrder.tokenAddr;
        this.attach = signedOrder.attach;
        this.payBillNo = signedOrder.payBillNo;
        this.merchantIcon = signedOrder.merchantIcon;
        this.merchantName = signedOrder.merchantName;
        this.rawOrder = signedOrder.rawOrder;
    }

    /**
     * Null input and input that is blank after trimming both return null rather than throwing.
     */
    public static SignedOrder parse(String s) {
        if(s == null) {
            return null;
        }

        s = s.trim();
        if(s.isEmpty()) {
            return null;
        }

        // String.split drops trailing empty pieces, so "a=1&" yields a single segment "a=1".
        String[] lines = s.split("&");
        HashMap<String, String> params = new HashMap<String, String>();
        for(String line : lines) {
            String[] kv;
            // The key is the text before the first '=' and the value is everything after it. For
            // "sign=ab==", indexOf gives 4, so the key is "sign" and the value is "ab==".
            if(line.endsWith("=")) {
                kv = new String[2];
                kv[0] = line.substring(0, line.indexOf("="));
                kv[1] = line.substring(kv[0].length()+1);
            } else {
                // The limit of 2 keeps any later '=' in the value, so "a=b=c" becomes key "a" and
                // value "b=c".
                kv = line.split("=", 2);
            }
            // For a repeated key, the later segment wins. A segment with no '=' leaves kv one
            // element long, so this access throws, and Pay reports that as invalid parameters.
            params.put(kv[0], kv[1]);
        }
        SignedOrder signedOrder = fromMap(params);
        signedOrder.rawOrder = s;
        return signedOrder;
    }

    /**
     * Requires merchantId, refBizNo, coinId, toAddr, amount and sign. Each one is checked with
     * StringUtils.isEmpty, and an absent key arrives here as null. The first one that fails throws
     * an IllegalArgumentException naming it. tokenAddr, goodsType, goodsTag, payBillNo, attach,
     * merchantIcon and merchantName are optional and stay null when absent.
     */
    private static SignedOrder fromMap(HashMap<String, String> params) {
        String merchantId = params.get("merchantId");
        if(StringUtils.isEmpty(merchantId)) {
            throw new IllegalArgumentException("merchantId = " + merchantId);
        }
        String refBizNo = params.get("refBizNo");
        if(StringUtils.isEmpty(refBizNo)) {
            throw new IllegalArgumentException("refBizNo = " + refBizNo);
        }
        String coinId = params.get("coinId");
        if(StringUtils.isEmpty(coinId)) {
            throw new IllegalArgumentException("coinId = " + coinId);
        }
        String toAddr = params.get("toAddr");
        if(StringUtils.isEmpty(toAddr)) {
            throw new IllegalArgumentException("toAddr = " + toAddr);
        }
        String amount = params.get("amount");
        if(StringUtils.isEmpty(amount)) {
            throw new IllegalArgumentException("amount = " + amount);
        }

        String tokenAddr = params.get("tokenAddr");
        String goodsType = params.get("goodsType");
        String goodsTag = params.get("goodsTag");

        String sign = params.get("sign");
        if(StringUtils.isEmpty(sign)) {
            throw new IllegalArgumentException("sign = " + sign);
        }

        String payBillNo = params.get("payBillNo");
        String attach = params.get("attach");

        String merchantIcon = params.get("merchantIcon");
        String merchantName = params.get("merchantName");

        SignedOrder signedOrder = new SignedOrder();

        signedOrder.merchantId = merchantId;
        signedOrder.refBizNo = refBizNo;
        signedOrder.coinId = coinId;
        signedOrder.toAddr = toAddr;
        signedOrder.amount = amount;
        signedOrder.tokenAddr = tokenAddr;
        signedOrder.goodsType = goodsType;
        signedOrder.goodsTag = goodsTag;
        signedOrder.sign = sign;
        signedOrder.payBillNo = payBillNo;
        signedOrder.attach = attach;
        signedOrder.merchantName = merchantName;
        signedOrder.merchantIcon = merchantIcon;

        return signedOrder;
    }

    /**
     * Each field goes into the map under its own name after StringUtils.orEmpty. A HashMap keeps
     * no key order, so any ordering in the output comes from MapEncoder.
     */
    public String toJsonStr() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("merchantId" , StringUtils.orEmpty(merchantId));
        params.put("refBizNo"   , StringUtils.orEmpty(refBizNo));
        params.put("coinId"     , StringUtils.orEmpty(coinId));
        params.put("toAddr"     , StringUtils.orEmpty(toAddr));
        params.put("amount"     , StringUtils.orEmpty(amount));
        params.put("tokenAddr"  , StringUtils.orEmpty(tokenAddr));
        params.put("goodsType"  , StringUtils.orEmpty(goodsType));
        params.put("goodsTag"   , StringUtils.orEmpty(goodsTag));
        params.put("sign"       , StringUtils.orEmpty(sign));
        params.put("payBillNo", StringUtils.orEmpty(payBillNo));
        params.put("attach", StringUtils.orEmpty(attach));
        params.put("merchantIcon", StringUtils.orEmpty(merchantIcon));
        params.put("merchantName", StringUtils.orEmpty(merchantName));

        params.put("o"          , StringUtils.orEmpty(rawOrder));
        return MapEncoder.encode(params);
    }

    /**
     * This returns true for every instance, so Pay's validity check rejects only a null order.
     */
    public boolean isValid() {
        return true;
    }

}
