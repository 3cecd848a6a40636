/*
 * Spring service for a coupon API with four operations: query, use, cancel and networkCancel. Each
 * builds a string map that differs only in ProcessType (L0 to L3) and, for the two cancels, the
 * brand auth code. It posts that map as JSON to the configured URL through a fresh RestTemplate.
 * The reply is turned into a Param: on HTTP 200 the whole body as pretty-printed JSON under
 * "result", otherwise the body's ResultMsg and ResultCode under "resultMsg" and "resultCode".
 * logBody gives every method the text it logs for the request.
 */
package com.selvator.common.payment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvator.common.type.Param;

import java.util.HashMap;
import java.util.Map;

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

@Service
public class CoopService {
	public static final Logger logger = LoggerFactory.getLogger(CoopService.class);
	
	/**
	 * Sent as AuthKey in every payload; logBody strips it from the logged copy.
	 */
	@Value("${coop.authkey:''}")
	private String coopAuthKey;
	
	/**
	 * Fixed values sent as CompCode and BranchCode in every request.
	 */
	private String compCode = "GC01";
	private String branchCode = "selvator";

	@Value("${coop.baseUrl:''}")
	private String coopUrl;
	
	/**
	 * Looks a coupon up with ProcessType L0 and an empty OriginalAuthCode; the caller only
	 * supplies the coupon number.
	 */
	public Param query(String couponNum) throws JsonProcessingException {
		logger.info("coop query : ");
		
		RestTemplate restTemplate = new RestTemplate();
		// Template, mapper and headers are created per call, so calls share none of these objects.
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		HttpHeaders httpHeaders = new HttpHeaders();
		
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("AuthKey", this.coopAuthKey);
		payloadMap.put("ProcessType", "L0"); //L0타입
		payloadMap.put("CompCode", this.compCode);
		payloadMap.put("CouponNum", couponNum);
		payloadMap.put("BranchCode", this.branchCode);
		payloadMap.put("CouponType", "00");
		payloadMap.put("OriginalAuthCode", "");
		
		// The map is serialized twice, once for the log without AuthKey and once to send. Field order
		// in the JSON follows HashMap iteration, not insertion.
		logger.info("coop query request body : " + logBody(objectMapper, payloadMap));
		
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), httpHeaders);
		
		// The reply is bound to a JsonNode tree, so any JSON shape is accepted and the status
		// alone picks which fields are copied.
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(this.coopUrl, httpEntity, JsonNode.class);
		
		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("coop query result : " + node.toPrettyString());
		// Compared with ==, this branch is taken only for HttpStatus.OK; any other code, including
		// another 2xx, goes to the else branch and reads ResultMsg and ResultCode from the body.
		if(responseEntity.getStatusCode() == HttpStatus.OK){
			result.set("result", responseEntity.getBody().toPrettyString());
		}else{
			result.set("resultMsg", node.get("ResultMsg").asText());
			result.set("resultCode", node.get("ResultCode").asText());
		}

		return result;
	}
	
	/**
	 * Same request and result shape as query, with ProcessType L1 in place of L0.
	 */
	public Param use(String couponNum) throws JsonProcessingException {
		logger.info("coop use : ");
		
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		HttpHeaders httpHeaders = new HttpHeaders();
		
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("AuthKey", this.coopAuthKey);
		payloadMap.put("ProcessType", "L1"); //L1타입
		payloadMap.put("CompCode", this.compCode);
		payloadMap.put("CouponNum", couponNum);
		payloadMap.put("BranchCode", this.branchCode);
		payloadMap.put("CouponType", "00");
		payloadMap.put("OriginalAuthCode", "");
		
		logger.info("coop use request body : " + logBody(objectMapper, payloadMap));
		
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), httpHeaders);
		
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(this.coopUrl, httpEntity, JsonNode.class);

		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("coop use result : " + node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK){
			result.set("result", responseEntity.getBody().toPrettyString());
		}else{
			result.set("resultMsg", node.get("ResultMsg").asText());
			result.set("resultCode", node.get("ResultCode").asText());
		}

		return result;
	}
	
	/**
	 * Cancels with ProcessType L2, sending brandAuthCode both as BrandAuthCode and as
	 * OriginalAuthCode.
	 */
	public Param cancel(String couponNum, String brandAuthCode) throws JsonProcessingException {
		logger.info("coop cancel : ");
		
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		HttpHeaders httpHeaders = new HttpHeaders();
		
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("AuthKey", this.coopAuthKey);
		payloadMap.put("ProcessType", "L2"); //L2타입
		payloadMap.put("CompCode", this.compCode);
		payloadMap.put("CouponNum", couponNum);
		payloadMap.put("BranchCode", this.branchCode);
		payloadMap.put("CouponType", "00");
		payloadMap.put("BrandAuthCode", brandAuthCode);
		payloadMap.put("OriginalAuthCode", brandAuthCode);

		logger.info("coop cancel request body : " + logBody(objectMapper, payloadMap));
		
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), httpHeaders);
		
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(this.coopUrl, httpEntity, JsonNode.class);

		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("coop cancel result : " + node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK){
			result.set("result", responseEntity.getBody().toPrettyString());
		}else{
			result.set("resultMsg", node.get("ResultMsg").asText());
			result.set("resultCode", node.get("ResultCode").asText());
		}

		return result;
	}

	/**
	 * 망취소. L3 타입으로 쿠폰 취소를 요청한다.
	 */
	public Param networkCancel(String couponNum, String brandAuthCode) throws JsonProcessingException {
		logger.info("coop networkCancel : ");
		
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(new ErrorReplyHandler());
		ObjectMapper objectMapper = new ObjectMapper();
		HttpHeaders httpHeaders = new HttpHeaders();
		
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		
		Map<String, String> payloadMap = new HashMap<>();
		payloadMap.put("AuthKey", this.coopAuthKey);
		payloadMap.put("ProcessType", "L3"); //L3타입
		payloadMap.put("CompCode", this.compCode);
		payloadMap.put("CouponNum", couponNum);
		payloadMap.put("BranchCode", this.branchCode);
		payloadMap.put("CouponType", "00");
		payloadMap.put("BrandAuthCode", brandAuthCode);
		payloadMap.put("OriginalAuthCode", brandAuthCode);

		logger.info("coop networkCancel request body : " + logBody(objectMapper, payloadMap));
		
		HttpEntity<String> httpEntity = new HttpEntity<>(objectMapper.writeValueAsString(payloadMap), httpHeaders);
		
		ResponseEntity<JsonNode> responseEntity = restTemplate.postForEntity(this.coopUrl, httpEntity, JsonNode.class);

		Param result = new Param();
		JsonNode node = responseEntity.getBody();
		logger.info("coop networkCancel result : " + node.toPrettyString());
		if(responseEntity.getStatusCode() == HttpStatus.OK){
			result.set("result", responseEntity.getBody().toPrettyString());
		}else{
			result.set("resultMsg", node.get("ResultMsg").asText());
			result.set("resultCode", node.get("ResultCode").asText());
		}

		return result;
	}

	/**
	 * The request body as logged: the auth key is a secret, so it is left out.
	 */
	private String logBody(ObjectMapper objectMapper, Map<String, String> payloadMap) throws JsonProcessingException {
		// Removes AuthKey from a copy, so the map that is sent keeps it; query's seven fields are
		// logged as six.
		Map<String, String> logged = new HashMap<>(payloadMap);
		logged.remove("AuthKey");
		return objectMapper.writeValueAsString(logged);
	}
}
