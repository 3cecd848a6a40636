/*
 * Exercises ChaipayService against the stub through its create, query, confirm, cancel and receipt
 * calls. Every test makes a fresh order id from a random UUID, and create ties its payment to that
 * id, so tests neither see each other's payments nor depend on run order. Replies are JSONObjects
 * whose response_code holds the HTTP status; error statuses are returned this way instead of being
 * thrown. Two tests change shared state, the bean's privateKey and the active profile property,
 * and restore it in finally so the other tests keep working.
 */
package com.selvator.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.selvator.common.StubServer;
import com.selvator.common.type.Param;

import java.util.UUID;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(StubServer.class)
class ChaipayServiceTest {
    @Autowired
    ChaipayService chai;

    JSONObject create(String orderid) {
        Param param = new Param();
        param.set("checkoutAmount", 25000);
        // The & and = inside the description check that form encoding keeps it one field, since
        // the stub echoes it back unchanged.
        param.set("description", "셔츠 & 바지=2벌");
        // returnUrl carries its own query string, which must also survive encoding intact.
        param.set("returnUrl", "https://shop.selvator.test/order/chai?orderid=" + orderid);
        return chai.create(param, orderid);
    }

    static String id(JSONObject payment) {
        return (String) payment.get("id");
    }

    /**
     * receipt takes the payment id inside its Param rather than as a separate argument.
     */
    static Param paymentId(JSONObject payment) {
        Param param = new Param();
        param.set("paymentId", id(payment));
        return param;
    }

    @Test
    void createSendsTheFormFieldsAndIsIdempotentPerOrder() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        assertEquals(200, payment.get("response_code"));
        assertEquals("waiting", payment.get("status"));
        // The amount comes back as the text 25000, not as a number.
        assertEquals("25000", payment.get("checkoutAmount"));
        assertEquals("셔츠 & 바지=2벌", payment.get("description"));
        assertEquals("https://shop.selvator.test/order/chai?orderid=" + orderid, payment.get("returnUrl"));

        // Creating again with the same order id returns the same payment, while a new order id
        // gives a different one.
        assertEquals(id(payment), id(create(orderid)));
        assertNotEquals(id(payment), id(create("C-" + UUID.randomUUID())));
    }

    @Test
    void queryIsSentAsGet() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        JSONObject found = chai.query(new Param(), id(payment), orderid);
        assertEquals(200, found.get("response_code"));
        assertEquals(id(payment), found.get("id"));
        assertEquals("waiting", found.get("status"));
    }

    @Test
    void confirmMovesAWaitingPayment() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        assertEquals("confirmed", chai.confirm(new Param(), id(payment), orderid).get("status"));
        assertEquals("confirmed", chai.query(new Param(), id(payment), orderid).get("status"));
    }

    @Test
    void cancelMovesThePaymentToCanceled() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        assertEquals("canceled", chai.cancel(new Param(), id(payment), orderid).get("status"));
        // A canceled payment can no longer be confirmed; the reply reports 400 instead of
        // throwing.
        assertEquals(400, chai.confirm(new Param(), id(payment), orderid).get("response_code"));
    }

    @Test
    void receiptIsAskedWithThePaymentIdInTheQuery() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        JSONObject receipt = chai.receipt(paymentId(payment), orderid);
        assertEquals(200, receipt.get("response_code"));
        assertEquals(id(payment), receipt.get("paymentId"));
        assertEquals("25000", receipt.get("checkoutAmount"));
        assertEquals("waiting", receipt.get("status"));
    }

    @Test
    void wrongPrivateKeyGivesTheErrorWithItsStatus() {
        // The test shares the service's package, so it can reach privateKey; the original key is
        // put back even if the assertion fails.
        String key = chai.privateKey;
        chai.privateKey = "wrong";
        try {
            // An unknown key yields 401 in the reply.
            assertEquals(401, create("C-" + UUID.randomUUID()).get("response_code"));
        } finally {
            chai.privateKey = key;
        }
    }

    @Test
    void paymentMadeOnStagingIsNotFoundLive() {
        String orderid = "C-" + UUID.randomUUID();
        JSONObject payment = create(orderid);
        // The profile takes effect on the next call, which goes to the live endpoint; there the
        // payment created a moment ago on the test endpoint is unknown.
        System.setProperty("spring.profiles.active", "real");
        try {
            assertEquals(404, chai.query(new Param(), id(payment), orderid).get("response_code"));
        } finally {
            System.clearProperty("spring.profiles.active");
        }
    }
}
