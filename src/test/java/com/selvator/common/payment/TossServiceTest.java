/*
 * Covers TossService: confirming payments, full and partial cancels, billing-key charges, cash
 * receipts, escrow transmission and the bank option list. A successful call returns a Param whose
 * message field holds the provider's JSON body as text, which message() parses. A refusal instead
 * puts the error's code in code and its readable text in message. Payment keys come from random
 * UUIDs, so the stub treats each test's payment as new. The escrow test sets the active profile to
 * real and clears it in finally; otherwise every later call would go to the real server.
 */
package com.selvator.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvator.common.StubServer;
import com.selvator.common.type.Param;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(StubServer.class)
class TossServiceTest {
    static final ObjectMapper json = new ObjectMapper();

    @Autowired
    TossService toss;

    /**
     * Valid only on a success reply; after a refusal, message holds plain text, which readTree
     * cannot parse.
     */
    static JsonNode message(Param result) throws Exception {
        return json.readTree(result.get("message"));
    }

    /**
     * A new key per test keeps the already-processed check from firing across unrelated tests.
     */
    static String newKey() {
        return "pk_" + UUID.randomUUID();
    }

    @Test
    void payConfirmsTheAmount() throws Exception {
        JsonNode payment = message(toss.pay(newKey(), "ORDER-1", 15000));
        assertEquals("DONE", payment.get("status").asText());
        assertEquals("ORDER-1", payment.get("orderId").asText());
        assertEquals(15000, payment.get("totalAmount").asInt());
    }

    @Test
    void secondConfirmOfTheSameKeyIsRefused() throws Exception {
        String key = newKey();
        toss.pay(key, "ORDER-2", 1000);
        // Confirming the same key a second time is refused with ALREADY_PROCESSED_PAYMENT and the
        // message already processed payment.
        Param refused = toss.pay(key, "ORDER-2", 1000);
        assertEquals("ALREADY_PROCESSED_PAYMENT", refused.get("code"));
        assertEquals("이미 처리된 결제 입니다.", refused.get("message"));
    }

    @Test
    void cancelInPartWithRefundAccountThenTheRest() throws Exception {
        String key = newKey();
        toss.pay(key, "ORDER-3", 10000);
        Param refund = new Param();
        refund.set("bank", "신한");
        refund.set("accountNumber", "110123456789");
        refund.set("holderName", "홍길동");
        // A 4000 partial cancel of the 10000 payment, sent with the refund account, leaves a
        // balance of 10000 - 4000 = 6000.
        JsonNode partial = message(toss.cancel(1, key, "부분 취소", 4000, refund));
        assertEquals("PARTIAL_CANCELED", partial.get("status").asText());
        assertEquals(6000, partial.get("balanceAmount").asInt());
        assertEquals("신한", partial.at("/cancels/0/refundReceiveAccount/bank").asText());
        assertEquals("부분 취소", partial.at("/cancels/0/cancelReason").asText());

        // Cancelling the remaining 6000 without a refund account brings the balance to 0 and the
        // status to CANCELED.
        JsonNode rest = message(toss.cancel(1, key, "전체 취소", 6000));
        assertEquals("CANCELED", rest.get("status").asText());
        assertEquals(0, rest.get("balanceAmount").asInt());
    }

    @Test
    void billingKeyChargeAndItsCancelUnderTheBillingKey() throws Exception {
        // authorizations turns an auth key and a customer key into a billingKey, which billing
        // then charges.
        JsonNode auth = message(toss.authorizations("auth-1", "CUSTOMER-1"));
        String billingKey = auth.get("billingKey").asText();
        assertEquals("CUSTOMER-1", auth.get("customerKey").asText());

        JsonNode charged = message(toss.billing(billingKey, "CUSTOMER-1", "ORDER-4", 9900));
        assertEquals("DONE", charged.get("status").asText());
        assertEquals(9900, charged.get("totalAmount").asInt());

        String paymentKey = charged.get("paymentKey").asText();
        // The billing charge is cancelled by its paymentKey with 2 as the first argument, where
        // the plain payments above use 1.
        assertEquals("CANCELED", message(toss.cancel(2, paymentKey, "정기결제 취소", 9900)).get("status").asText());
    }

    @Test
    void cashReceiptIssuedThenCancelled() throws Exception {
        Param param = new Param();
        param.set("orderid", "ORDER-5");
        param.set("payAmt", 12000);
        param.set("orderName", "티셔츠");
        param.set("registrationNumber", "01012345678");
        param.set("type", "소득공제");
        // issuanceCashReceipt reads orderid, payAmt, orderName, registrationNumber and type from
        // the Param, and the reply also carries receiptKey as its own field for the cancel.
        Param issued = toss.issuanceCashReceipt(param);
        JsonNode receipt = message(issued);
        assertEquals("ORDER-5", receipt.get("orderId").asText());
        assertEquals(12000, receipt.get("amount").asInt());
        assertEquals("소득공제", receipt.get("type").asText());

        JsonNode cancelled = message(toss.cancelCashReceipt(issued.get("receiptKey")));
        assertEquals("CANCELED", cancelled.get("status").asText());
    }

    @Test
    void escrowGoesToTheTestServerUnlessTheProfileIsReal() {
        Param param = new Param();
        param.set("orderid", "ORDER-6");
        param.set("deliveryDate", "202612161030");
        param.set("shipper", "018002");
        param.set("invoice", "6012345678");
        // Without a profile set, the reply names the test server and echoes the order id, the
        // carrier and the invoice number.
        assertEquals("OK 테스트서버 ORDER-6 CJ 6012345678", toss.escrowTransmit(param));

        System.setProperty("spring.profiles.active", "real");
        try {
            // With real set, the same call reports the real server, so the target is chosen on
            // each call.
            assertEquals("OK 리얼서버 ORDER-6 CJ 6012345678", toss.escrowTransmit(param));
        } finally {
            System.clearProperty("spring.profiles.active");
        }
    }

    @Test
    void bankOptionsMarkTheChosenBank() {
        // The chosen bank is matched by the option's value.
        String options = TossService.getBankOptions("신한");
        assertTrue(options.contains("<option value='신한'selected>신한은행</option>"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts the
        // selected marks exactly; a count of 1 means no other option is selected.
        assertEquals(1, options.split("selected", -1).length - 1);
    }
}
