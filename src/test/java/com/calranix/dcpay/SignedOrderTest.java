/*
 * Checks SignedOrder.parse on key=value pairs joined by &, and toJsonStr. A sign value ending in
 * == is kept whole, absent optional fields are null, blank input gives null, and each missing
 * required field throws IllegalArgumentException whose message starts with that field's name.
 */
package com.calranix.dcpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class SignedOrderTest {

    static final String ORDER = "merchantId=m1&refBizNo=r1&coinId=c1&toAddr=t1&amount=1.5&sign=c2ln==";

    @Test
    public void parsesAValueEndingInEqualsWholeAndLeavesOptionalFieldsOut() {
        SignedOrder order = SignedOrder.parse(ORDER + "&attach=a1");
        assertEquals("c2ln==", order.sign);
        assertEquals("1.5", order.amount);
        assertEquals("a1", order.attach);
        assertNull(order.tokenAddr);
        assertNull(SignedOrder.parse("  "));
    }

    @Test
    public void eachMissingRequiredFieldIsNamed() {
        for(String field : new String[] {"merchantId", "refBizNo", "coinId", "toAddr", "amount", "sign"}) {
            // The appended & lets the regex remove field=value& even for the last field, sign; for
            // amount it leaves ...&toAddr=t1&sign=c2ln==&.
            String order = (ORDER + "&").replaceFirst(field + "=[^&]*&", "");
            try {
                SignedOrder.parse(order);
                fail(field);
            } catch(IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(field + " = "));
            }
        }
    }

    @Test
    public void jsonCarriesEveryFieldAndTheRawOrder() throws Exception {
        JSONObject json = new JSONObject(SignedOrder.parse(ORDER + "&merchantName=shop").toJsonStr());
        // 14 keys: the parsed fields, with absent optional ones as empty strings, plus the raw
        // order under o.
        assertEquals(14, json.length());
        assertEquals("m1", json.getString("merchantId"));
        assertEquals("c2ln==", json.getString("sign"));
        assertEquals("shop", json.getString("merchantName"));
        assertEquals("", json.getString("tokenAddr"));
        assertEquals(ORDER + "&merchantName=shop", json.getString("o"));
    }
}
