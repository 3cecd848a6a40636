/*
 * Drives PaycoinService through its start, bill, cancel and comparison calls against the stub. The
 * helpers build the Params each call reads. start sends amount, product name, order id, agent type
 * and member id; bill sends the tid from start back as paycoinTid; compare asks about today's
 * transactions for one tid and amount. Reply values come back as text, so statuses and amounts are
 * compared as strings such as "200" and "12000". One test swaps the service's pw and restores it
 * in finally.
 */
package com.selvator.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvator.common.StubServer;
import com.selvator.common.type.Param;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(StubServer.class)
class PaycoinServiceTest {
    @Autowired
    PaycoinService paycoin;

    Param start(String agent, String orderid, int amount) throws Exception {
        Param param = new Param();
        param.set("payAmt", amount);
        param.set("pname", "운동화");
        param.set("orderid", orderid);
        param.set("agent_type", agent);
        param.set("memId", "member1");
        return paycoin.fullStart(param);
    }

    Param bill(Param started, String orderid, int amount) throws Exception {
        Param param = new Param();
        param.set("paycoinTid", started.get("tid"));
        param.set("payAmt", amount);
        param.set("orderid", orderid);
        return paycoin.bill(param);
    }

    Param compare(String tid, int amount) {
        // BASIC_ISO_DATE gives yyyyMMdd, and using the same day for both ends limits the
        // comparison to today's transactions.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Param param = new Param();
        param.set("sDate", today);
        param.set("eDate", today);
        param.set("tid", tid);
        param.set("payAmt", amount);
        return paycoin.comparison(param);
    }

    @Test
    void fullStartReturnsToMobileOrWebPages() throws Exception {
        Param mobile = start("MOBILE", "P-1", 30000);
        assertEquals("200", mobile.get("status"));
        // startparam arrives URL-encoded, so it is decoded before the return pages are checked.
        String mobileStart = URLDecoder.decode(mobile.get("startparam"), StandardCharsets.UTF_8);
        // With MOBILE the service returns to the success page with the order id appended and adds
        // a back link to the cart; with PC it returns to the after page instead.
        assertTrue(mobileStart.contains("target_url=https://shop.selvator.test/order/paycoin/success?orderid=P-1"));
        assertTrue(mobileStart.contains("back_url=https://shop.selvator.test/order/cart"));

        Param web = start("PC", "P-2", 30000);
        String webStart = URLDecoder.decode(web.get("startparam"), StandardCharsets.UTF_8);
        assertTrue(webStart.contains("target_url=https://shop.selvator.test/order/paycoin/after?orderid=P-2"));
        // Each start opens its own transaction, so the two tids differ.
        assertNotEquals(mobile.get("tid"), web.get("tid"));
    }

    @Test
    void billApprovesAStartedPayment() throws Exception {
        Param started = start("PC", "P-3", 12000);
        Param billed = bill(started, "P-3", 12000);
        assertEquals("200", billed.get("response_code"));
        // The approved amount equals the started one, and the tid is unchanged.
        assertEquals("12000", billed.get("amount"));
        assertEquals(started.get("tid"), billed.get("tid"));
    }

    @Test
    void cancelABilledPayment() throws Exception {
        Param started = start("PC", "P-4", 8000);
        bill(started, "P-4", 8000);
        Param param = new Param();
        param.set("tid", started.get("tid"));
        param.set("orderid", "P-4");
        // The payment is billed first, so cancel acts on an approved payment named by tid and
        // order id.
        assertEquals("200", paycoin.cancel(param).get("response_code"));
    }

    @Test
    void comparisonChecksTheBilledAmount() throws Exception {
        // A random order id keeps this payment apart from the other payments billed today, which
        // the date range also covers.
        String orderid = "P-" + UUID.randomUUID();
        Param started = start("PC", orderid, 21000);
        bill(started, orderid, 21000);
        assertEquals("200", compare(started.get("tid"), 21000).get("status"));
        Param other = compare(started.get("tid"), 20000);
        // A wrong amount gives status 500 with the message payment amount mismatch.
        assertEquals("500", other.get("status"));
        assertEquals("결제금액 불일치", other.get("msg"));
    }

    @Test
    void wrongPasswordIsReportedNotThrown() throws Exception {
        // pw is swapped in place on the shared bean, so restoring it in finally matters for every
        // later test.
        String pw = paycoin.pw;
        paycoin.pw = "wrong";
        try {
            Param refused = start("PC", "P-5", 1000);
            // A bad password comes back as a non-200 status with a message, not as an exception.
            assertNotEquals("200", refused.get("status"));
            assertTrue(refused.get("msg").length() > 0);
            // The password mismatch message comes back even for the unknown tid T0.
            assertEquals("PWD 불일치", compare("T0", 1000).get("msg"));
        } finally {
            paycoin.pw = pw;
        }
    }
}
