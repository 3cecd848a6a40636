/*
 * Gives static access to the servlet request, response and session that Spring's
 * RequestContextHolder binds to the current thread. It works only while a request is being
 * handled, since currentRequestAttributes throws IllegalStateException outside one. getRequestIp
 * prefers the forwarded client address over the socket address. getLocale reads a "locale" request
 * attribute and defaults to en-US when it is absent.
 */
package com.selvator.common.utils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpRequestHelper {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestHelper.class);

    public static HttpServletRequest getCurrentRequest() {
        // The cast assumes servlet-based request attributes, which is what a servlet dispatcher
        // binds.
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return sra.getRequest();
    }

    public static HttpServletResponse getCurrentResponse() {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        return sra.getResponse();
    }

    public static HttpSession getCurrentSession() {
        // getSession() with no argument creates a session if the request has none.
        return getCurrentRequest().getSession();
    }

    public static String getRequestIp() {
        // The forwarding header is used when present; without it the direct peer address is taken.
        String ipaddress = getCurrentRequest().getHeader("X-Forwarded-For");
        if (ipaddress == null) {
            ipaddress = getCurrentRequest().getRemoteAddr();
        }

        try {
            // The header may carry a comma-separated chain such as "a, b, c", and only the first
            // entry is kept, untrimmed. A single value passes through unchanged.
            String[] ipList = ipaddress.split(",");
            if (ipList.length > 1) {
                ipaddress = ipList[0];
            }
            return ipaddress;
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.error(e.getMessage(), e);
            logger.debug(e.getMessage());
            return "";
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.debug(e.getMessage());
            return "";
        }
    }

    public static String getRequestURI() {
        return getCurrentRequest().getRequestURI();
    }

    public static Locale getLocale() {
        Locale locale = (Locale) getCurrentRequest().getAttribute("locale");
        if (locale == null) {
            locale = new Locale.Builder().setLanguage("en").setRegion("US").build();
        }
        return locale;
    }
}
