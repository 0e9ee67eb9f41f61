package com.zennerix.gateway.zuul.filter;

import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.ZuulFilter;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the gateway's filters. They all run after Zuul's own request wrapping (its negative
 * orders), so that a body read here is still forwarded whole.
 */
public abstract class AbstractZuulFilter extends ZuulFilter {
    private static final String REQUEST_LOG = "{},uri:[{}],param:[{}],IP:[{}],UA:[{}]";

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public int filterOrder() {
        return 1;
    }

    protected void logError(String message, HttpServletRequest request) {
        log.error(REQUEST_LOG, describe(message, request));
    }

    protected void logInfo(String message, HttpServletRequest request) {
        log.info(REQUEST_LOG, describe(message, request));
    }

    private Object[] describe(String message, HttpServletRequest request) {
        return new Object[]{message, request.getRequestURI(), WebUtils.getRequestParam(request), WebUtils.getIpAddr(request), RequestUtils.getUserAgent(request)};
    }
}
