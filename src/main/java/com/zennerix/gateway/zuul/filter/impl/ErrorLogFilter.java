/*
 * Logs every request that reaches Zuul's error stage. A ZuulException, such as those the pre
 * filters raise for rejected requests, gets a brief entry via logError. Any other throwable gets a
 * full entry with URI, parameters, user agent and stack trace. The context is left unchanged.
 */
package com.zennerix.gateway.zuul.filter.impl;

import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.gateway.zuul.filter.AbstractZuulFilter;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误日志拦截器
 */
public class ErrorLogFilter extends AbstractZuulFilter {
    private static  final Logger log = LoggerFactory.getLogger(ErrorLogFilter.class);

    @Override
    public String filterType() {
        return "error";
    }

    @Override
    public Object run() {
        RequestContext requestContext = RequestContext.getCurrentContext();
        Throwable throwable = requestContext.getThrowable();

        HttpServletRequest request = requestContext.getRequest();
        String uri = request.getRequestURI();
        if (throwable instanceof ZuulException) {
            logError("请求不合法", request);
        } else {
            // Passing the throwable as the last argument makes SLF4J print its stack trace.
            log.error("请求出错，uri:{}, param:{},UA:{}", uri, WebUtils.getRequestParam(request), RequestUtils.getUserAgent(request), throwable);
        }
        return null;
    }


    @Override
    public int filterOrder() {
        return super.filterOrder() - 2;
    }
}
