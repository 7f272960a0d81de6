/*
 * Checks that PayOrder.parse and QueryOrder.build map JSON field names onto their getters. Also
 * checks how each copes with numbers in odd forms and with text that is not JSON.
 */
package com.cyvarel.loginpaysdk.pay.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PayOrder.parse and QueryOrder.build.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderModelsTest {

    @Test
    public void payOrderParseReadsTheFields() {
        PayOrder o = PayOrder.parse("{\"subject\":\"Gems\",\"body\":\"10 gems\",\"order_id\":\"o-1\",\"total\":\"12\","
                + "\"pay_code\":\"pc\",\"goods_tag\":\"g\",\"notify_url\":\"http://n\",\"trade_type\":\"APP\",\"fee_type\":\"COIN\"}");
        // Each JSON name feeds one getter; for example order_id is read by getBusinessOrder and
        // total by getTotalFree.
        assertEquals("Gems|10 gems|o-1|pc|g|http://n|APP|COIN", String.join("|", o.getSubject(), o.getBody(),
                o.getBusinessOrder(), o.getPayCode(), o.getGoodsTag(), o.getNotifyUrl(), o.getTradeType(), o.getFeeType()));
        assertEquals(12, o.getTotalFree());
    }

    @Test
    public void payOrderTotalsAndTextThatIsNotJson() {
        // total may be a number or a numeric string. 2.5 is cut to 2, while "ten" or a missing
        // total gives 0. Only text that is not JSON gives null.
        assertEquals(2, PayOrder.parse("{\"total\":2.5}").getTotalFree());
        assertEquals(0, PayOrder.parse("{\"total\":\"ten\"}").getTotalFree());
        assertEquals(0, PayOrder.parse("{}").getTotalFree());
        assertNull(PayOrder.parse("not json"));
    }

    @Test
    public void queryOrderBuildReadsTheFieldsOrGivesNull() {
        QueryOrder q = QueryOrder.build("{\"trade_no\":\"t1\",\"out_trade_no\":\"o-1\",\"open_id\":\"oid\","
                + "\"trade_status\":\"SUCCESS\",\"total_fee\":12.5,\"pay_time\":1700000000,\"fee_type\":\"COIN\","
                + "\"sub_code\":\"NOTENOUGH\"}");
        assertEquals("t1|o-1|oid|SUCCESS|COIN|NOTENOUGH", String.join("|", q.getTrade_no(), q.getOut_trade_no(),
                q.getOpen_id(), q.getTrade_status(), q.getFee_type(), q.getSub_code()));
        // total_fee keeps its fraction as a double and pay_time is read as a long; both non-JSON
        // text and null input give null rather than an exception.
        assertEquals(12.5, q.getTotal_fee(), 0);
        assertEquals(1700000000L, q.getPay_time());
        assertNull(QueryOrder.build("not json"));
        assertNull(QueryOrder.build(null));
    }
}
