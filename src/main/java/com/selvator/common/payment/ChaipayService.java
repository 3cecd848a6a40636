/*
 * Spring service that calls a payment REST API. Each public method builds an endpoint URL from a
 * host picked by the active profile plus a fixed path and, for query, confirm and cancel, the
 * payment id. It then hands that URL, the Param rendered as a form string and the order id to
 * getResult. getResult does the one HTTP exchange and returns the parsed JSON object. The injected
 * keys are the only state shared between calls.
 */
package com.selvator.common.payment;

import com.selvator.common.type.Param;
import com.selvator.common.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ChaipayService {
	public static final Logger logger = LoggerFactory.getLogger(ChaipayService.class);
	
	@Value("${chaipay.publickey:''}") String 			publicKey;
	/**
	 * Sent on every request as the Private-API-Key header.
	 */
	@Value("${chaipay.privatekey:''}") String 			privateKey;
	
	private static String CREATE_PATH = "/v1/payment";
	/**
	 * Query, confirm and cancel share this prefix and append the payment id, e.g. "/v1/payment/" +
	 * "p1" + "/confirm".
	 */
	private static String QUERY_PATH = "/v1/payment/";
	private static String CONFIRM_PATH = "/v1/payment/";
	private static String CANCEL_PATH = "/v1/payment/";
	private static String RECEIPT_PATH = "/v1/payment/receipt";
	
	private static String POST_METHOD = "POST";
	private static String GET_METHOD = "GET";
	
	/**
	 * Only the profile named "real" selects the production host; any other profile, including
	 * none, gets the staging host.
	 */
	private String getDomain () {
		if ("real".equals(Utils.getActiveProfile()))
			return "https://api.chai.finance";
		else
			return "https://api-staging.chai.finance";
	}
	
	public JSONObject create (Param param, String orderid) {
		return getResult(getDomain() + CREATE_PATH, param.toQueryString(), POST_METHOD, orderid);
	}

	public JSONObject query (Param param, String paymentId, String orderid) {
		// A GET, so getResult puts the form string in the URL rather than a body.
		return getResult(getDomain() + QUERY_PATH + paymentId, param.toQueryString(), GET_METHOD, orderid);
	}
	
	public JSONObject confirm (Param param, String paymentId, String orderid) {
		// Confirm and cancel are POSTs to the payment's own sub-path, so the id must not be null
		// or the path reads ".../null/confirm".
		return getResult(getDomain() + CONFIRM_PATH + paymentId + "/confirm", param.toQueryString(), POST_METHOD, orderid);
	}
	
	public JSONObject cancel (Param param, String paymentId, String orderid) {
		return getResult(getDomain() + CANCEL_PATH + paymentId + "/cancel", param.toQueryString(), POST_METHOD, orderid);
	}
	
	public JSONObject receipt (Param param, String orderid) {
		return getResult(getDomain() + RECEIPT_PATH, param.toQueryString(), GET_METHOD, orderid);
	}
	
	/**
	 * Sends param form-encoded, as the body of a POST or as the query string of a GET, and returns
	 * the parsed JSON object with the HTTP status added. Any exception, including a body that is
	 * not a JSON object, is logged and yields null, so callers must check for null.
	 */
	public JSONObject getResult (String url, String param, String methodType, String orderid) {
		JSONObject res = null;
		BufferedReader reader = null;
		OutputStreamWriter writer = null;
		StringBuffer sb = new StringBuffer();
		
		try {
			logger.debug(String.format("ChaiPay URL : %s", url));
			logger.debug(String.format("ChaiPay Param : %s", param));
			boolean post = POST_METHOD.equals(methodType);
			// For a GET the params are appended after "?", e.g. "/v1/payment/p1?a=1"; for a POST
			// the URL stays bare and the params are written as the body below.
			HttpURLConnection urlc = (HttpURLConnection)new URL(post ? url : url + "?" + param).openConnection();
			urlc.setConnectTimeout(20000);
			urlc.setRequestProperty("Private-API-Key", privateKey);
			// The caller's order id is the idempotency key, so a retry with the same orderid
			// carries the same key.
			urlc.setRequestProperty("Idempotency-Key", orderid);
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlc.setRequestProperty("charset", "utf-8");
			urlc.setRequestMethod(methodType);
			urlc.setDoOutput(true);
			urlc.setUseCaches(false);
			
			if (post) {
				// The body is written and the writer closed before getResponseCode, which is what
				// sends the request.
				writer = new OutputStreamWriter(urlc.getOutputStream());
				writer.write(param);
				writer.flush();
				writer.close();
			}

			int responseCode = urlc.getResponseCode();
			logger.debug(String.format("ChaiPay Response Code : %s", responseCode));
			// A non-200 reply is read from the error stream, so the server's error body is still
			// parsed and returned.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "utf-8"));
			} else {
				reader = new BufferedReader(new InputStreamReader(urlc.getErrorStream(), "utf-8"));
			}

			String line = null;
			while((line = reader.readLine()) != null) {
				// Lines are joined without their line breaks, which leaves JSON outside string
				// values unchanged.
				sb.append(line);
			}
			
			logger.debug(String.format("ChaiPay Result : %s\n", sb.toString()));
			
			res = (JSONObject)JSONValue.parse(sb.toString());
			// The status goes in under response_code, because an error body is also a JSON object
			// and callers tell the two cases apart by this field.
			res.put("response_code", responseCode);
		} catch (Throwable e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		} finally {
			if (writer != null) {try {writer.close();} catch (Exception e) { /* ignored */}}
			if (reader != null) {try {reader.close();} catch (Exception e) { /* ignored */}}
		}
		return res;
	}
}
