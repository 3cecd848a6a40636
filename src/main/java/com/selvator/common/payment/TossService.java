/*
 * Calls the Toss Payments REST API to confirm card payments, cancel them, issue billing keys,
 * charge billing keys, and issue or cancel cash receipts. It also posts escrow delivery info to
 * the PG web endpoint. Each REST method builds its own RestTemplate with an ErrorReplyHandler and
 * sends HTTP Basic auth made from an injected secret key. It posts a JSON body and folds the
 * JsonNode reply into a Param. On 200 OK that Param holds the pretty-printed body under "message";
 * otherwise it holds the reply's "message" and "code". The methods share only the injected keys,
 * so calls need no fixed order.
 */
package com.selvator.common.payment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvator.common.type.Param;
import com.selvator.common.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * 토스페이먼츠 결제 서비스.
 */
@Service
public class TossService {
	public static final Logger logger = LoggerFactory.getLogger(TossService.class);
	
	/**
	 * Secret key used by pay, issuanceCashReceipt, cancelCashReceipt, and by cancel whenever
	 * orderGubun is not 2.
	 */
	@Value("${toss.secret.key:''}")
	private String tossSecretKey;

	/**
	 * Secret key used by authorizations and billing, and by cancel when orderGubun is exactly 2.
	 */
	@Value("${toss.billing.secret.key:''}")
	private String tossBillingSecretKey;

	/**
	 * Read only by escrowTransmit, which sends it as the mid field and also puts it at the start
	 * of the hash input.
	 */
	@Value("${toss.mid:''}")
	private String mid;		
	/**
	 * Read only by escrowTransmit, which appends it to the end of the hash input; it is never sent
	 * as a field of its own.
	 */
	@Value("${toss.mertkey:''}")
	private String mertkey;		

	/**
	 * Flat pairs: an even index holds the option value and the next odd index holds its label, so
	 * the length must stay even or getBankOptions reads past the end. "대구" appears twice, so both
	 * of those options get the selected attribute when it is chosen.
	 */
	public static String[] BANK = new String[] {"농협", "NH농협은행", "국민", "KB국민은행", "우리", "우리은행", "신한", "신한은행", "기업", "IBK기업은행", "하나", "하나은행", "경남", "경남은행", "대구", "대구은행", "부산", "부산은행", "수협", "Sh수협은행", "우체국", "우체국예금보험", "산업", "KDB산업은행", "SC제일", "SC제일은행", "씨티", "씨티은행", "대구", "DGB대구은행", "광주", "광주은행", "제주", "제주은행", "전북", "전북은행", "새마을", "새마을금고", "신협", "신협", "케이", "케이뱅크", "카카오", "카카오뱅크"};
	/**
	 * Passes an empty string, which matches no code in BANK, so no option is marked selected.
	 */
	public static String getBankOptions() { return getBankOptions(""); }
	/**
	 * Builds one HTML option per pair. For example, bank "국민" yields "<option
	 * value='국민'selected>KB국민은행</option>" plus a newline, and every other pair is written without
	 * "selected".
	 */
	public static String getBankOptions(String bank) {
		String s = "";
		for(int i=0; i<BANK.length; i=i+2) {
			s += "<option value='"+BANK[i]+"'"+(BANK[i].equals(bank) ? "selected" : "")+">"+BANK[i+1]+"</option>\n";
		}
		return s;
	}
	
	/**
	 * 신용카드 결제 승인요청
	 * @param paymentKey 고유번호
	 * @param orderId 주문번호
	 * @param amount 결제금액
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param pay( String paymentKey, String orderId, int amount ) throws JsonProcessingException {
		logger.info("toss pay : "+paymentKey+", "+orderId+" "+amount);
		// A fresh RestTemplate and ObjectMapper are made per call, so no client state is shared
		// between requests.
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		
		// 결제승인 API를 호출하세요.
		// 결제를 승인하면 결제수단에서 금액이 차감돼요.
		HttpHeaders headers = new HttpHeaders();
		// Basic auth puts the secret key as the user name with an empty password, hence the
		// trailing colon before Base64. The bytes use the platform default charset.
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((tossSecretKey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("orderId", orderId);
		// The amount goes into the JSON as a string, e.g. 15000 becomes "amount":"15000".
		payloadMap.put("amount", String.valueOf(amount));
		logger.info("toss pay request body : "+objectMapper.writeValueAsString(payloadMap));
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), headers);

		// paymentKey is appended to the path as given, so the key chooses which payment is
		// confirmed.
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/payments/" + paymentKey,
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss pay result : "+node.toPrettyString());
		// Only exactly 200 counts as success; any other status, including other 2xx codes, takes
		// the error branch.
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			// The whole reply is kept as pretty JSON text, so callers must parse "message"
			// themselves to read payment fields.
			result.set("message", responseEntity.getBody().toPrettyString());
		}
		else {
			// Error replies are expected to carry "message" and "code" fields, which are copied
			// into the result.
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}

	/**
	 * 신용카드 결제 취소
	 * @param orderGubun 주문구분 (2이면 빌링 시크릿 키 사용)
	 * @param paymentKey 고유번호
	 * @param reason 취소사유
	 * @param amount 결제금액
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param cancel( int orderGubun, String paymentKey, String reason, int amount ) throws JsonProcessingException {
		// Delegates with a null refundBank, so no refund account is added to the request.
		return cancel(orderGubun, paymentKey, reason, amount, null);
	}
	/**
	 * refundBank, when given, must supply "bank", "accountNumber" and "holderName". These are
	 * copied into refundReceiveAccount.
	 */
	public Param cancel( int orderGubun, String paymentKey, String reason, int amount, Param refundBank ) throws JsonProcessingException {
		logger.info("toss cancel : "+paymentKey+", "+reason+" "+amount+" "+refundBank);
		// The key must match the one the payment was made with. For example, orderGubun 2 selects
		// the billing key and any other value selects the normal key.
		String skey = (orderGubun == 2) ? tossBillingSecretKey : tossSecretKey;
		
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((skey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		// Built with json-simple rather than ObjectMapper. cancelAmount is still sent as a string,
		// e.g. 5000 becomes "5000".
		JSONObject requestBody = new JSONObject();
		requestBody.put("cancelReason", reason);
		requestBody.put("cancelAmount", String.valueOf(amount));
		if(refundBank != null) {
			JSONObject refundReceiveAccount = new JSONObject();
			refundReceiveAccount.put("bank", refundBank.get("bank"));
			refundReceiveAccount.put("accountNumber", refundBank.get("accountNumber"));
			refundReceiveAccount.put("holderName", refundBank.get("holderName"));
			requestBody.put("refundReceiveAccount", refundReceiveAccount);
		}
		logger.info("toss cancel request body : "+requestBody.toJSONString());
		HttpEntity<String> httpEntity = new HttpEntity<>(requestBody.toJSONString(), headers);

		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/payments/" + paymentKey + "/cancel",
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss cancel result : "+node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			result.set("message", responseEntity.getBody().toPrettyString());
		}
		else {
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}
	
	/**
	 * 빌링키 인증 생성
	 * @param authKey 인증키
	 * @param customerKey 고객식별
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param authorizations( String authKey, String customerKey ) throws JsonProcessingException {
		logger.info("toss authorizations : "+authKey+", "+customerKey);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((tossBillingSecretKey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("customerKey", customerKey);
		logger.info("toss authorizations request body : "+objectMapper.writeValueAsString(payloadMap));
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), headers);

		// authKey travels in the path and customerKey in the body. The billing key the service
		// returns stays inside the pretty JSON under "message".
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/billing/authorizations/"+authKey,
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss authorizations result : "+node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			result.set("message", responseEntity.getBody().toPrettyString());
		}
		else {
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}
	
	/**
	 * 빌링키 결제
	 * @param billingKey 빌링키
	 * @param customerKey 고객식별
	 * @param orderId 주문번호
	 * @param amount 결제금액
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param billing( String billingKey, String customerKey, String orderId, Integer amount ) throws JsonProcessingException {
		logger.info("toss billing : "+billingKey+", "+customerKey);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		
		HttpHeaders headers = new HttpHeaders();
		// Charges use the billing secret key, the same key that authorizations uses.
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((tossBillingSecretKey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("customerKey", customerKey);
		payloadMap.put("orderId", orderId);
		// amount is an Integer, so a null amount is sent as the text "null" by String.valueOf.
		payloadMap.put("amount", String.valueOf(amount));
		logger.info("toss billing request body : "+objectMapper.writeValueAsString(payloadMap));
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), headers);

		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/billing/"+billingKey,
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss billing result : "+node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			result.set("message", responseEntity.getBody().toPrettyString());
		}
		else {
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}
	
	/**
	 * 배송정보전송(에스크로)
	 * @param param
	 */
	public String escrowTransmit(Param param) {
		// Stays empty unless the whole reply is read, so callers get "" on any failure.
		String result = "";
		// Only the profile "real" picks the live URL. Any other profile, including null, posts to
		// the test server on port 9091.
		final String serviceUrl = "real".equals(Utils.getActiveProfile()) ? 
			 	"https://pgweb.tosspayments.com/pg/wmp/mertadmin/jsp/escrow/rcvdlvinfo.jsp" : //리얼서버 URL
				"https://pgweb.tosspayments.com:9091/pg/wmp/testadmin/jsp/escrow/rcvdlvinfo.jsp"; //테스트서버 URL
	
		// Maps shipper codes 018001, 018002 and 018003 to HD, CJ and HJ. Any other or missing code
		// falls back to HD.
		String dlvcompcode = "HD";
		if("018001".equals(param.get("shipper"))) dlvcompcode = "HD";
		else if("018002".equals(param.get("shipper"))) dlvcompcode = "CJ";
		else if("018003".equals(param.get("shipper"))) dlvcompcode = "HJ";
		// The hash input concatenates mid, order id, delivery date, carrier code, invoice and
		// mertkey in that order, so it must match the fields sent below. Missing values join as
		// "null".
		String hash = hashdata(mid+param.get("orderid")+param.get("deliveryDate")+dlvcompcode+param.get("invoice")+mertkey);
		
		// A form-style body whose values are joined without URL encoding.
		String sendMsg = "mid="+mid;
		sendMsg += "&oid="+param.get("orderid");
		sendMsg += "&dlvtype=03";
		sendMsg += "&dlvdate="+param.get("deliveryDate");
		sendMsg += "&dlvcompcode="+dlvcompcode;
		sendMsg += "&dlvno="+param.get("invoice");
		sendMsg += "&hashdata="+hash;
		
		logger.info("--------- serviceUrl : "+serviceUrl);
		logger.info("--------- param : "+sendMsg);
		
		OutputStreamWriter wr = null;
		BufferedReader br = null;
		HttpURLConnection conn = null;
		
		try {
		
			URL url = new URL(serviceUrl);
			
			conn = (HttpURLConnection)url.openConnection();
			// Enabling output makes HttpURLConnection send the body as a POST.
			conn.setDoOutput(true);

			// The request is written in the platform default charset, while the reply is decoded
			// as EUC-KR below.
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(sendMsg);
			wr.flush();

			br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"EUC-KR"));

			String in;
			StringBuffer sb = new StringBuffer();
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// trimming.
			while ((in = br.readLine()) != null) {
				sb.append(in);
			}
			result = sb.toString().trim();
			logger.info(result);

		} catch (Exception e) {
			// Any failure is logged and swallowed rather than thrown, and the method returns
			// whatever result holds.
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if(wr != null) wr.close();
				if(br != null) br.close();
			}catch(Exception e) {}
		}
		return result;
	}
	/**
	 * Returns the MD5 of s (default charset bytes) as lowercase hex, two characters per byte, 32
	 * in total. On an exception it returns what was built so far.
	 */
	private String hashdata(String s) {
		StringBuffer  strBuf = new StringBuffer();
		try
		{
			MessageDigest md  = MessageDigest.getInstance("MD5");
			byte[]        dig = md.digest(s.getBytes());
			for(int ii=0; ii<dig.length; ii++)
			{
				// Masking turns a signed byte into 0 to 255, e.g. -16 becomes 240 and then "f0".
				int ia = dig[ii] & 0xff;
				// Pads single-digit values, e.g. 10 gives "a" from toHexString, so it is written
				// as "0a".
				if( ia <= 0x0f ) strBuf.append( "0" );
				strBuf.append( Integer.toHexString( ia ) );
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return strBuf.toString();
	}
	
	/**
	 * 현금영수증 발행
	 * @param param
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param issuanceCashReceipt(Param param) throws JsonProcessingException {
		logger.info("toss issuance cashReceipt : "+param.get("orderid")+" "+param.get("payAmt"));
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((tossSecretKey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		Map<String, String> payloadMap = new HashMap<>();
		// Reads orderid, payAmt, orderName, registrationNumber and type from param and passes them
		// through unchanged.
		payloadMap.put("orderId", param.get("orderid"));
		payloadMap.put("amount", param.get("payAmt"));
		payloadMap.put("orderName", param.get("orderName"));
		payloadMap.put("registrationNumber", param.get("registrationNumber"));
		payloadMap.put("type", param.get("type"));
		logger.info("toss issuance cashReceipt request body : "+objectMapper.writeValueAsString(payloadMap));
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), headers);

		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/cash-receipts",
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss issuance cashReceipt result : "+node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			result.set("message", responseEntity.getBody().toPrettyString());
			// receiptKey is copied out on success because cancelCashReceipt needs it to address
			// the receipt.
			result.set("receiptKey", node.get("receiptKey").asText());
		}
		else {
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}

	/**
	 * 현금영수증 발행취소
	 * @param receiptKey
	 * @return
	 * @throws JsonProcessingException
	 */
	public Param cancelCashReceipt(String receiptKey) throws JsonProcessingException {
		logger.info("toss cancel cashReceipt : "+receiptKey);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((tossSecretKey+":").getBytes()));
		headers.setContentType(MediaType.APPLICATION_JSON);

		Map<String, String> payloadMap = new HashMap<>();
		// The method takes no amount, so the body always carries this one fixed field.
		payloadMap.put("amount", "");
		logger.info("toss cancel cashReceipt request body : "+objectMapper.writeValueAsString(payloadMap));
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), headers);

		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(
				"https://api.tosspayments.com/v1/cash-receipts/"+receiptKey+"/cancel",
				httpEntity,
				JsonNode.class);
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("toss cancel cashReceipt result : "+node.toPrettyString());
		// Same result shape as the other calls: the pretty reply on 200, otherwise the reply's
		// "message" and "code".
		if(responseEntity.getStatusCode() == HttpStatus.OK) {
			result.set("message", responseEntity.getBody().toPrettyString());
		}
		else {
			result.set("message", node.get("message").asText());
			result.set("code", node.get("code").asText());
		}
		return result;
	}
}
