/*
 * Runs each payment service once against the local stub and prints the replies. The stub starts
 * first. A bare annotation context then gets stubs/stub.properties as its highest-priority
 * property source before it scans and refreshes, so the services' placeholders resolve from that
 * file. Calls are chained where a later step needs an earlier result: the ChaipayService payment
 * id feeds confirm, and the PaycoinService tid feeds bill. try-with-resources closes the context,
 * and finally stops the stub process even when a call throws.
 */
package com.selvator.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvator.common.payment.ChaipayService;
import com.selvator.common.payment.CoopService;
import com.selvator.common.payment.PaycoinService;
import com.selvator.common.payment.TossService;
import com.selvator.common.type.Param;
import com.selvator.common.utils.SecurityUtils;

import org.json.simple.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * The library's example, not a test: starts the stand-in, wires the library as a Spring application
 * does and calls the services with made-up orders. Run from the project root:
 * mvn -q test-compile exec:exec
 */
public class Example {
    public static void main(String[] args) throws Exception {
        StubServer.start();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The source must be added before refresh, because refresh creates the beans and
            // resolves their @Value fields, so a source added later would come too late.
            context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource("file:stubs/stub.properties"));
            // If the scan picks up StubServer, its constructor's start() returns at once because
            // the process is already running.
            context.scan("com.selvator.common");
            context.refresh();
            ObjectMapper json = new ObjectMapper();

            TossService toss = context.getBean(TossService.class);
            // A successful reply carries the provider's JSON body as text under message, which
            // readTree parses so it prints as JSON.
            System.out.println("toss pay:       " + json.readTree(toss.pay("pk_example", "EX-1", 15000).get("message")));
            // Cancels the full 15000 just paid under the same payment key.
            System.out.println("toss cancel:    " + json.readTree(toss.cancel(1, "pk_example", "고객 요청", 15000).get("message")));

            ChaipayService chai = context.getBean(ChaipayService.class);
            Param order = new Param();
            order.set("checkoutAmount", 25000);
            order.set("description", "셔츠");
            // create returns the parsed JSON reply, whose id names the payment in the following
            // confirm call.
            JSONObject created = chai.create(order, "EX-2");
            System.out.println("chai create:    " + created);
            System.out.println("chai confirm:   " + chai.confirm(new Param(), (String) created.get("id"), "EX-2"));

            CoopService coop = context.getBean(CoopService.class);
            // The result field holds the JSON reply as text, parsed here for printing.
            System.out.println("coop query:     " + json.readTree(coop.query("900000000005").get("result")));
            System.out.println("coop use:       " + json.readTree(coop.use("900000000005").get("result")));

            PaycoinService paycoin = context.getBean(PaycoinService.class);
            Param payment = new Param();
            payment.set("payAmt", 30000);
            payment.set("pname", "운동화");
            payment.set("orderid", "EX-3");
            payment.set("agent_type", "PC");
            payment.set("memId", "member1");
            // fullStart answers with the tid of the started payment, which bill needs as
            // paycoinTid; the same Param is reused, so bill also receives payAmt and orderid.
            Param started = paycoin.fullStart(payment);
            System.out.println("\npaycoin start:  " + started);
            payment.set("paycoinTid", started.get("tid"));
            System.out.println("paycoin bill:   " + paycoin.bill(payment));

            SecurityUtils security = context.getBean(SecurityUtils.class);
            // The bean encrypts under its configured key and returns hex text, which decodeAES
            // turns back into the original string.
            String encoded = security.encodeAES("카드번호 1234-5678");
            System.out.println("aes:            " + encoded + " -> " + security.decodeAES(encoded));
        } finally {
            StubServer.stop();
        }
    }
}
