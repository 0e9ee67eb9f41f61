package com.zennerix.gateway.utils;

import com.netflix.zuul.context.RequestContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

/**
 * Reads fields of the current request.
 */
public class RequestUtils {

    private RequestUtils() {
    }

    /**
     * 取请求参数，参数中没有时取同名请求头，都没有时为null
     */
    public static String getRequestField(RequestContext requestContext, String name) {
        HttpServletRequest request = requestContext.getRequest();
        String value = request.getParameter(name);
        return null != value ? value : request.getHeader(name);
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader(HttpHeaders.USER_AGENT);
    }
}
