/*
 * Tests HttpRequestHelper's static lookups, which read the request that Spring's
 * RequestContextHolder has bound to the current thread. bind() attaches the mock request and
 * response. unbind() clears the holder after every test, so a binding never leaks into another
 * test on the same thread.
 */
package com.selvator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class HttpRequestHelperTest {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/order/list");
    MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * The mocks are read live, so headers or attributes added after binding are still seen by the
     * helper.
     */
    void bind() {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void requestIpIsTheFirstForwardedEntryElseTheRemoteAddress() {
        request.setRemoteAddr("10.0.0.9");
        bind();
        assertEquals("10.0.0.9", HttpRequestHelper.getRequestIp());
        request.addHeader("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        // With X-Forwarded-For present, its first comma-separated entry wins over the remote
        // address.
        assertEquals("203.0.113.7", HttpRequestHelper.getRequestIp());
    }

    @Test
    void currentRequestResponseSessionAndUri() {
        bind();
        assertSame(request, HttpRequestHelper.getCurrentRequest());
        assertSame(response, HttpRequestHelper.getCurrentResponse());
        // The mock's getSession creates the session, and the helper must return that same one.
        assertSame(request.getSession(), HttpRequestHelper.getCurrentSession());
        assertEquals("/order/list", HttpRequestHelper.getRequestURI());
    }

    @Test
    void localeFromTheRequestAttributeElseEnUs() {
        bind();
        // With no locale attribute, the helper falls back to Locale.US.
        assertEquals(Locale.US, HttpRequestHelper.getLocale());
        request.setAttribute("locale", Locale.KOREA);
        assertEquals(Locale.KOREA, HttpRequestHelper.getLocale());
    }
}
