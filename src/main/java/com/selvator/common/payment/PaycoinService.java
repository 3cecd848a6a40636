/*
 * Talks to a remote payment gateway over HTTPS to start a wallet payment, approve (bill) it,
 * cancel it, and check a settled amount against the gateway's order list. fullStart, bill and
 * cancel each run the same handshake from scratch: make a fresh AES-256 key and IV, download the
 * gateway certificate, RSA-encrypt the key and IV with its public key, post them to the token
 * endpoint, and decrypt the reply to get a token. The request body is then AES-CBC encrypted with
 * that same key and IV, Base64-encoded and posted with the token header, and the reply is
 * decrypted the same way. Calls share no state except the injected credentials and the base URL.
 */
package com.selvator.common.payment;

import com.selvator.common.type.Param;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

@Service
public class PaycoinService {
    public static final Logger logger = LoggerFactory.getLogger(PaycoinService.class);
    /**
     * Prefixed to every return and back URL built in fullStart; those paths start with a slash, so
     * a value ending in a slash would produce a double slash.
     */
    @Value("${paycoin.siteurl:''}")
    String siteUrl;
    /**
     * Merchant id and password, sent as cp_id and cp_pwd in every encrypted request body and as
     * cpid and pwd in the order-list query string.
     */
    @Value("${paycoin.id:''}")
    String id;
    @Value("${paycoin.pw:''}")
    String pw;

    static class PaycoinConfig {
        public byte[] key;
        public byte[] iv;
        public String token;
    }

    /**
     * The trailing slash matters: each call resolves relative paths such as ./token/ against it,
     * and without it URI.resolve would drop the last segment, giving .../token/ instead of
     * .../dpp/token/.
     */
    private String baseUrl = "https://tx-pci.danalpay.com/dpp/";

    /**
     * Turns a tid into one encoded path segment. String.valueOf maps a null tid to the text "null"
     * rather than failing. Empty, "." and ".." are rejected because URI.resolve would collapse
     * them: a tid of ".." would turn ./api/pay/../bill into ./api/bill. Encoding turns "/" into
     * %2F, so a tid cannot add segments.
     */
    private static String pathSegment(String value) throws UnsupportedEncodingException {
        String segment = String.valueOf(value);
        if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
            throw new IllegalArgumentException("Invalid tid");
        }
        return UriUtils.encodePathSegment(segment, "UTF-8");
    }

    /**
     * Starts a full payment for one order from payAmt, pname, orderid, agent_type and memId in
     * param. Returns status 200 with starturl, startparam and tid on success, status 500 with a
     * message if the token handshake fails, or the gateway's returncode and returnmsg if the start
     * request fails. Any exception, including the NullPointerException from a missing agent_type,
     * is rethrown as an IOException.
     */
    public Param fullStart(Param param) throws IOException {
        Param res = new Param();
        try {
            URI uri = new URI(baseUrl);
            // A new 32-byte AES key and 16-byte IV per call; they decrypt the token reply and also
            // encrypt the payment request, so the same pair must stay in use until the final
            // response is decrypted.
            byte[] key = new byte[32];
            byte[] ivbts = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(ivbts);
            URI us1 = uri.resolve("./cert/danal.crt");
            URLConnection con = us1.toURL().openConnection();
            // The buffer is sized from the declared Content-Length, so the read loop below relies
            // on the server sending that header.
            int length = con.getContentLength();
            byte[] readChar = new byte[length];
            int recved = 0;
            int looptime = 0;
            InputStream in = con.getInputStream();
            // Each pass first adds the previous read's count, then asks only for the bytes still
            // missing, so the -1 that ends the loop is never added. Example: 100 bytes arriving as
            // 60, then 40, then -1 gives recved 0, 60, 100, and the check below passes.
            while (looptime >= 0) {
                recved += looptime;
                looptime = in.read(readChar, recved, length - recved);
            }
            // Catches a stream that ended early, for example 60 of 100 bytes, which would
            // otherwise leave a truncated certificate to parse.
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            // AES 키와 IV를 인증서 공개키로 암호화하여 전달하고 토큰을 발급받습니다.
            JSONObject ptrans = new JSONObject();
            // Key and IV travel Base64-encoded inside a small JSON object, and that JSON text is
            // what the RSA step encrypts.
            ptrans.put("key", Base64.encodeBase64String(key));
            ptrans.put("iv", Base64.encodeBase64String(ivbts));

            URI temp = uri.resolve("./token/");
            URLConnection keyshareCon = temp.toURL().openConnection();
            keyshareCon.setDoInput(true);
            keyshareCon.setDoOutput(true);
            X509Certificate certificate = null;
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
            // The certificate parsed from the downloaded bytes supplies the RSA public key used to
            // wrap the AES key and IV.
            certificate = (X509Certificate) certificatefactory.generateCertificate(new ByteArrayInputStream(readChar));

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, certificate);

            byte[] encrypted = cipher.doFinal(ptrans.toString().getBytes());

            keyshareCon.getOutputStream().write(Base64.encodeBase64String(encrypted).getBytes());
            // The body must be written before this call, because getContentLength connects and
            // reads the response headers, after which the output stream can no longer be written.
            length = keyshareCon.getContentLength();
            byte[] tokenRes = new byte[length];
            recved = 0;
            looptime = 0;
            in = keyshareCon.getInputStream();
            while (looptime >= 0) {
                recved += looptime;
                looptime = in.read(tokenRes, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            // The token reply is encrypted with the key and IV this call just generated; with a
            // mismatched key, doFinal normally fails on padding and the failure surfaces as an
            // IOException.
            IvParameterSpec ivParamSpec = new IvParameterSpec(ivbts);
            SecretKey secKey = new SecretKeySpec(key, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivParamSpec);
            byte[] tokendecBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(tokenRes)));
            JSONObject tokenBtsResO = new JSONObject(new String(tokendecBtsSrc));
            // "0000" is the only returncode treated as success; anything else returns status 500
            // with a fixed message and skips the payment request.
            if (!"0000".equals(tokenBtsResO.getString("returncode"))) {
                res.put("status", 500);
                res.put("msg", "Token 발급중 에러가 발생했습니다.");
                return res;
            }
            System.out.print(tokenBtsResO.getString("returncode"));
            String token = tokenBtsResO.getString("token");
            JSONObject reqFullStart = new JSONObject();
            // amount and product come straight from param, while cp_id and cp_pwd come from
            // configuration.
            reqFullStart.put("amount", param.get("payAmt"));
            reqFullStart.put("cp_id", id);
            reqFullStart.put("cp_pwd", pw);
            reqFullStart.put("product", param.get("pname"));
            reqFullStart.put("serviceid", "WALLET");
            reqFullStart.put("target_url", siteUrl + "/order/paycoin/after?orderid=" + param.get("orderid"));
            // MOBILE returns to the success page and backs out to the cart; every other
            // agent_type, including "mobile" in lower case, uses the after page for both URLs.
            // Either branch replaces the target_url set just above.
            if(param.get("agent_type").equals("MOBILE")){
                reqFullStart.put("target_url", siteUrl + "/order/paycoin/success?orderid=" + param.get("orderid"));
                reqFullStart.put("back_url", siteUrl + "/order/cart");
            }else{
                reqFullStart.put("target_url", siteUrl + "/order/paycoin/after?orderid=" + param.get("orderid"));
                reqFullStart.put("back_url", siteUrl + "/order/paycoin/after");
            }
            // orderid is sent both as bypass_value and in target_url's query string.
            reqFullStart.put("bypass_value", param.get("orderid"));
            reqFullStart.put("agent_type", param.get("agent_type"));
            reqFullStart.put("user_id", param.get("memId"));

            URI fullUri = uri.resolve("./api/pay/full/");
            URLConnection fullStart = fullUri.toURL().openConnection();
            // 3 s to connect and 18 s to wait for the reply; the certificate and token connections
            // above set no timeouts.
            fullStart.setConnectTimeout(3000);
            fullStart.setReadTimeout(18000);
            fullStart.addRequestProperty("Content-Type", "text/plain");
            // The token from the handshake authenticates this one request and is not kept after
            // the method returns.
            fullStart.addRequestProperty("X-PCI-Token", token);
            fullStart.setDoInput(true);
            fullStart.setDoOutput(true);
            // The cipher is reinitialised for each direction with the same key and IV, keeping
            // request and reply on the pair sent in the handshake.
            aesCipher.init(Cipher.ENCRYPT_MODE, secKey, ivParamSpec);
            byte[] encryptedBts = aesCipher.doFinal(reqFullStart.toString().getBytes());
            String enc = Base64.encodeBase64String(encryptedBts);
            fullStart.getOutputStream().write(enc.getBytes());
            length = fullStart.getContentLength();
            byte[] fullStartRes = new byte[length];
            recved = 0;
            looptime = 0;
            in = fullStart.getInputStream();
            while (looptime >= 0) {
                recved += looptime;
                looptime = in.read(fullStartRes, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivParamSpec);
            byte[] fullStartDecBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(fullStartRes)));

            JSONObject fullStartResParam = new JSONObject(new String(fullStartDecBtsSrc));
            // On failure, status holds the gateway's returncode as a String, while the other paths
            // store the numbers 200 or 500.
            if (!"0000".equals(fullStartResParam.getString("returncode"))) {
                res.put("status", fullStartResParam.getString("returncode"));
                res.put("msg", fullStartResParam.getString("returnmsg"));
                return res;
            }
            // getString throws if any of these fields is missing, which ends as an IOException
            // even though returncode was 0000.
            String startUrl = fullStartResParam.getString("starturl");
            String startParam = fullStartResParam.getString("startparam");
            String tid =  fullStartResParam.getString("tid");
            res.put("status", 200);
            res.put("starturl", startUrl);
            res.put("startparam", startParam);
            res.put("tid", tid);

        } catch (Exception e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause of the new IOException.
            System.out.print(e.getMessage());
            throw new IOException(e.getMessage());
        }
        return res;
    }

    /**
     * Approves a payment started by fullStart, using paycoinTid, payAmt and orderid from param,
     * with the same handshake and encryption. Success returns response_code 200 with the approved
     * amount and tid; a failed handshake or request puts 500 or the gateway's code under status
     * instead, so callers have to check both keys.
     */
    public Param bill(Param param) throws IOException {
        Param res = new Param();
        try {
            URI uri = new URI(baseUrl);
            byte[] key = new byte[32];
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(iv);
            URI us1 = uri.resolve("./cert/danal.crt");
            URLConnection con = us1.toURL().openConnection();
            int length = con.getContentLength();
            byte[] res1 = new byte[length];
            int recved = 0;
            int toberecved = 0;
            InputStream in = con.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(res1, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            JSONObject ptrans = new JSONObject();
			ptrans.put("key", Base64.encodeBase64String(key));
			ptrans.put("iv", Base64.encodeBase64String(iv));

            URI temp = uri.resolve("./token/");
            URLConnection keyshareCon = temp.toURL().openConnection();
            keyshareCon.setDoInput(true);
            keyshareCon.setDoOutput(true);
            X509Certificate certificate = null;
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) certificatefactory.generateCertificate(new ByteArrayInputStream(res1));

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, certificate);

            byte[] encrypted = cipher.doFinal(ptrans.toString().getBytes());

            keyshareCon.getOutputStream().write(Base64.encodeBase64String(encrypted).getBytes());
            length = keyshareCon.getContentLength();
            byte[] res2 = new byte[length];
            recved = 0;
            toberecved = 0;
            in = keyshareCon.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(res2, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKey secKey = new SecretKeySpec(key, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivspec);
            byte[] decBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(res2)));
            JSONObject tokenBtsResO = new JSONObject(new String(decBtsSrc));
            if (!"0000".equals(tokenBtsResO.getString("returncode"))) {
                res.put("status", 500);
                res.put("msg", "Token 발급중 에러가 발생했습니다.");
                return res;
            }

            String token = tokenBtsResO.getString("token");
            // paycoinTid becomes a path segment of the bill URL through pathSegment, whose
            // IllegalArgumentException for empty, "." or ".." values is rethrown here as an
            // IOException.
            String tid = param.get("paycoinTid");
            JSONObject reqBill = new JSONObject();
            reqBill.put("amount", param.get("payAmt")); //결제요청금액
            reqBill.put("cp_id", id); //가맹점 아이디
            reqBill.put("cp_pwd", pw);
            reqBill.put("serviceid", "WALLET"); //고정값 "WALLET"
            reqBill.put("orderid", param.get("orderid")); //주문번호

            /**
             * API 지불승인 요청의 기본형식입니다.
             */
            URI fullUri = uri.resolve("./api/pay/"+pathSegment(tid)+"/bill");
            URLConnection payBil = fullUri.toURL().openConnection();
            payBil.setConnectTimeout(3000); //접속 대기시간을 3초로 지정합니다.
            payBil.setReadTimeout(18000); //응답 대기시간을 18초로 지정합니다.
            payBil.addRequestProperty("Content-Type", "text/plain"); //content-type을 "text/plain"으로 지정합니다.
            payBil.addRequestProperty("X-PCI-Token", token); //HTTP 헤더에 X-PCI-TOKEN을 입력합니다.
            payBil.setDoInput(true); //Input을 사용하도록 지정합니다.
            // Output must be enabled before getOutputStream, otherwise that call throws instead of
            // sending the encrypted body.
            payBil.setDoOutput(true);
            aesCipher.init(Cipher.ENCRYPT_MODE, secKey, ivspec);
            byte[] encryptedBts = aesCipher.doFinal(reqBill.toString().getBytes());
            String s = Base64.encodeBase64String(encryptedBts);
            payBil.getOutputStream().write(s.getBytes());
            length = payBil.getContentLength();
            byte[] resp = new byte[length];
            recved = 0;
            toberecved = 0;
            in = payBil.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(resp, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivspec);
            byte[] fullPayDecBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(resp)));

            JSONObject fullPayResParam = new JSONObject(new String(fullPayDecBtsSrc));
			if (!"0000".equals(fullPayResParam.getString("returncode"))) {
				res.put("status", fullPayResParam.getString("returncode"));
                res.put("msg", fullPayResParam.getString("returnmsg"));
                return res;
            }
            // amount and tid are taken from the gateway's reply, not from param, so the caller can
            // compare them with what it requested.
            String amount = fullPayResParam.getString("amount");
            String result_tid = fullPayResParam.getString("tid");

            res.put("response_code", 200);
            res.put("msg", "처리 완료");
            res.put("amount", amount);
            res.put("tid", result_tid);
        } catch (Exception e) {
            // Unlike fullStart and cancel, nothing is printed or logged before rethrowing.
            throw new IOException(e.getMessage());
        }
        return res;
    }

    /**
     * Cancels the payment identified by tid for the given orderid, with the same handshake and
     * encryption as bill; the body carries no amount or serviceid. A failed handshake reports
     * status 500; a gateway failure and success both use response_code, the former holding the
     * gateway's code string.
     */
    public Param cancel(Param param) throws IOException {
        Param res = new Param();
        try {
            URI uri = new URI(baseUrl);
            byte[] key = new byte[32];
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(iv);
            URI us1 = uri.resolve("./cert/danal.crt");
            URLConnection con = us1.toURL().openConnection();
            int length = con.getContentLength();
            byte[] res1 = new byte[length];
            int recved = 0;
            int toberecved = 0;
            InputStream in = con.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(res1, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            JSONObject ptrans = new JSONObject();
            ptrans.put("key", Base64.encodeBase64String(key));
            ptrans.put("iv", Base64.encodeBase64String(iv));

            URI temp = uri.resolve("./token/");
            URLConnection keyshareCon = temp.toURL().openConnection();
            keyshareCon.setDoInput(true);
            keyshareCon.setDoOutput(true);
            X509Certificate certificate = null;
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) certificatefactory.generateCertificate(new ByteArrayInputStream(res1));

            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, certificate);

            byte[] encrypted = cipher.doFinal(ptrans.toString().getBytes());

            keyshareCon.getOutputStream().write(Base64.encodeBase64String(encrypted).getBytes());
            length = keyshareCon.getContentLength();
            byte[] res2 = new byte[length];
            recved = 0;
            toberecved = 0;
            in = keyshareCon.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(res2, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKey secKey = new SecretKeySpec(key, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivspec);
            byte[] decBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(res2)));
            JSONObject tokenBtsResO = new JSONObject(new String(decBtsSrc));
            if (!"0000".equals(tokenBtsResO.getString("returncode"))) {
                res.put("status", 500);
                res.put("msg", "Token 발급중 에러가 발생했습니다.");
                return res;
            }

            String token = tokenBtsResO.getString("token");
            String tid = param.get("tid");
            JSONObject reqBill = new JSONObject();
            reqBill.put("cp_id", id); //가맹점 아이디
            reqBill.put("cp_pwd", pw);
            reqBill.put("orderid", param.get("orderid")); //주문번호


            // tid goes through pathSegment, so a tid containing a slash is sent encoded instead of
            // splitting the path.
            URI fullUri = uri.resolve("./api/pay/"+pathSegment(tid)+"/cancel");
            URLConnection cancel = fullUri.toURL().openConnection();
            cancel.setConnectTimeout(3000); //접속 대기시간을 3초로 지정합니다.
            cancel.setReadTimeout(18000); //응답 대기시간을 18초로 지정합니다.
            cancel.addRequestProperty("Content-Type", "text/plain"); //content-type을 "text/plain"으로 지정합니다.
            cancel.addRequestProperty("X-PCI-Token", token); //HTTP 헤더에 X-PCI-TOKEN을 입력합니다.
            cancel.setDoInput(true); //Input을 사용하도록 지정합니다.
            cancel.setDoOutput(true);
            aesCipher.init(Cipher.ENCRYPT_MODE, secKey, ivspec);
            byte[] encryptedBts = aesCipher.doFinal(reqBill.toString().getBytes());
            String s = Base64.encodeBase64String(encryptedBts);
            cancel.getOutputStream().write(s.getBytes());
            length = cancel.getContentLength();
            byte[] resp = new byte[length];
            recved = 0;
            toberecved = 0;
            in = cancel.getInputStream();
            while (toberecved >= 0) {
                recved += toberecved;
                toberecved = in.read(resp, recved, length - recved);
            }
            if (recved != length) {
                throw new IOException("Response not fully read");
            }
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, ivspec);
            byte[] fullPayDecBtsSrc = aesCipher.doFinal(Base64.decodeBase64(new String(resp)));

            JSONObject fullPayResParam = new JSONObject(new String(fullPayDecBtsSrc));
            if (!"0000".equals(fullPayResParam.getString("returncode"))) {
                res.put("response_code", fullPayResParam.getString("returncode"));
                res.put("msg", fullPayResParam.getString("returnmsg"));
                return res;
            }
            res.put("response_code", 200);
            res.put("msg", "처리 완료");
        } catch (Exception e) {
            // The stack trace goes to standard error and the message to the class logger before
            // the exception is wrapped.
            e.printStackTrace();
            logger.error(e.getMessage());
            throw new IOException(e.getMessage());
        }
        return res;
    }

    /**
     * Checks one transaction against the gateway's order list for a date range, using sDate,
     * eDate, tid and payAmt from param. Returns status 200 only when the first row matching tid
     * has an amount equal to payAmt; every other outcome is status 500 with a message. Exceptions
     * from RestTemplate are not caught here.
     */
    public Param comparison(Param param){
        Param result = new Param();

        String cpid = id; //가맹점ID
        String pwd = pw; //비밀번호
        // "0000" and "2359" are appended so the query spans the first to the last minute of the
        // given days, which means sDate and eDate must hold only the date part.
        String sdate = param.get("sDate") + "0000"; //조회시작
        String edate = param.get("eDate") + "2359"; //조회종료(끝)
        String scode = "P";
        String cf = "a";

        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_HTML);
        // Credentials and dates are concatenated into the query as they are; getForEntity treats
        // the string as a URI template, so braces in any value would be read as template
        // variables.
        ResponseEntity<String> responseEntity = restTemplate.getForEntity( "https://www.teledit.com/Service_DATA_LIST/Service_ORDER_LIST.asp?cpid="+cpid +"&pwd="+ pwd+"&sdate="+sdate+"&edate="+edate+"&scode="+scode+"&cf="+cf, String.class);
        // The body is CRLF-separated: the first line is a result code, and when that code is "0"
        // each later line is a tab-separated record.
        String[] strArr = responseEntity.getBody().split("\r\n");

        // Codes 2 to 7 map to fixed error messages; any other code falls through to the
        // unknown-error result.
        switch (strArr[0]){
            case "0" :
                for (int i = 1; i < strArr.length; i++) {
                    String[] transArr =  strArr[i].split("\t");
                    // A row matches when column 0 is "B" and column 3 equals tid, and the first
                    // match decides. Column 4 is compared with payAmt as text, so "1000" and
                    // "1000.00" count as different amounts.
                    if(transArr[0].equals("B")&&transArr[3].equals(param.get("tid"))){
                        if(transArr[4].equals(param.get("payAmt"))){
                            result.set("status", 200);
                            result.set("msg", "결제금액 일치");
                            return result;
                        }else{
                            result.set("status", 500);
                            result.set("msg", "결제금액 불일치");
                            return result;
                        }
                    }
                }
                // Reaching this point means code 0 but no row matched the tid, which is reported
                // as the same unknown error as an unlisted code.
                break;
            case "2" :
                result.set("status", 500);
                result.set("msg", "날짜 포맷 오류");
                return result;
            case "3" :
                result.set("status", 500);
                result.set("msg", "CPID 미 입력");
                return result;
            case "4" :
                result.set("status", 500);
                result.set("msg", "날짜 정보 오류");
                return result;
            case "5" :
                result.set("status", 500);
                result.set("msg", "PWD 미 입력");
                return result;
            case "6" :
                result.set("status", 500);
                result.set("msg", "CPID 미 확인");
                return result;
            case "7" :
                result.set("status", 500);
                result.set("msg", "PWD 불일치");
                return result;
            default:
                break;
        }

        result.set("status", 500);
        result.set("msg", "알 수 없는 오류");
        return result;
    }
}
