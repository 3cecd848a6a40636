/*
 * A RestTemplate error handler that treats every HTTP status as success.
 */
package com.selvator.common.payment;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Lets RestTemplate return 4xx and 5xx replies instead of throwing, so that the services' non-200
 * branches read the provider's error body.
 */
class ErrorReplyHandler extends DefaultResponseErrorHandler {
	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		// Because this returns false for every status, RestTemplate never calls handleError, so
		// 4xx and 5xx replies raise no HttpClientErrorException or HttpServerErrorException.
		return false;
	}
}
