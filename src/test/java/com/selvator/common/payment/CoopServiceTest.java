/*
 * Checks CoopService's query, use, cancel and network-cancel calls on coupons served by the stub.
 * A successful reply holds the provider's JSON as text under result, which result() parses; a
 * refusal instead carries resultCode and resultMsg fields. Coupon state persists in the stub
 * between calls, so a redeemed coupon stays redeemed and every test uses a different coupon
 * number. The last test captures System.err to check what the service logs.
 */
package com.selvator.common.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvator.common.StubServer;
import com.selvator.common.type.Param;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** Each test takes its own coupon of those listed in stubs/stub.properties. */
@SpringJUnitConfig(StubServer.class)
class CoopServiceTest {
    static final ObjectMapper json = new ObjectMapper();

    @Autowired
    CoopService coop;

    /**
     * Read from the same properties as the service, so the log check knows which text must not
     * appear.
     */
    @Value("${coop.authkey}")
    String authKey;

    static JsonNode result(Param param) throws Exception {
        return json.readTree(param.get("result"));
    }

    /**
     * Asks the stub for the coupon's current state, so tests can see the effect of their earlier
     * calls.
     */
    String status(String couponNum) throws Exception {
        return result(coop.query(couponNum)).get("CouponStatus").asText();
    }

    @Test
    void queryAnswersTheCoupon() throws Exception {
        // ResultCode 0000 marks success throughout these tests.
        JsonNode coupon = result(coop.query("900000000001"));
        assertEquals("0000", coupon.get("ResultCode").asText());
        assertEquals(5000, coupon.get("CouponValue").asInt());
        assertEquals("unused", coupon.get("CouponStatus").asText());
    }

    @Test
    void useRedeemsOnce() throws Exception {
        JsonNode used = result(coop.use("900000000002"));
        assertEquals("0000", used.get("ResultCode").asText());
        assertEquals("used", status("900000000002"));
        // A second use of the same coupon is refused with a code other than 0000.
        assertNotEquals("0000", result(coop.use("900000000002")).get("ResultCode").asText());
    }

    @Test
    void cancelNeedsTheBrandAuthCodeOfTheUse() throws Exception {
        // The BrandAuthCode returned by the use must be passed back to cancel that use.
        String code = result(coop.use("900000000003")).get("BrandAuthCode").asText();
        // A wrong code is refused and leaves the coupon in the used state.
        assertNotEquals("0000", result(coop.cancel("900000000003", code + "X")).get("ResultCode").asText());
        assertEquals("used", status("900000000003"));
        assertEquals("0000", result(coop.cancel("900000000003", code)).get("ResultCode").asText());
        assertEquals("cancelled", status("900000000003"));
    }

    @Test
    void networkCancelReversesTheUse() throws Exception {
        String code = result(coop.use("900000000004")).get("BrandAuthCode").asText();
        // networkCancel takes the same BrandAuthCode and also leaves the coupon cancelled.
        assertEquals("0000", result(coop.networkCancel("900000000004", code)).get("ResultCode").asText());
        assertEquals("cancelled", status("900000000004"));
    }

    @Test
    void anUnknownCouponGivesTheErrorCodeAndMessage() throws Exception {
        // A coupon the stub does not know comes back as a Param with resultCode 9002 and the
        // message nonexistent coupon, not as an exception.
        Param refused = coop.query("999999999999");
        assertEquals("9002", refused.get("resultCode"));
        assertEquals("존재하지 않는 쿠폰", refused.get("resultMsg"));
    }

    @Test
    void theAuthKeyIsLeftOutOfTheLog() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stream flushes on every write and uses UTF-8, so the captured bytes decode the same
        // way below.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            coop.query("900000000001");
        } finally {
            // System.err is put back in finally, so later tests log normally even if query throws.
            System.setErr(err);
        }
        // The first check proves that the request was logged at all, so the second cannot pass on
        // an empty log.
        assertTrue(log.toString("UTF-8").contains("coop query request body"));
        assertFalse(log.toString("UTF-8").contains(authKey));
    }
}
