/*
 * Writes an access log line for each request, then rejects with 401 any request whose raw URI
 * matches one of the configured limit path patterns. The log entry is written before the check, so
 * blocked requests are logged too. OPTIONS requests and URIs matching the ignore patterns are left
 * out of the log but still go through the path check.
 */
package com.zennerix.gateway.zuul.filter.impl;

import com.zennerix.gateway.constant.GatewayConstant;
import com.zennerix.gateway.properties.GatewayProperties;
import com.zennerix.gateway.properties.SecurityProperties;
import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.gateway.zuul.filter.AbstractZuulFilter;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

/**
 * 限制访问的路径地址
 */
public class LimitPathPreFilter extends AbstractZuulFilter {

    private static  final Logger log = LoggerFactory.getLogger(LimitPathPreFilter.class);

    private final SecurityProperties securityProperties ;
    private final GatewayProperties gatewayProperties;

    private AntPathMatcher antPathMatcher;

    public LimitPathPreFilter(SecurityProperties securityProperties, GatewayProperties gatewayProperties){
        this.securityProperties = securityProperties;
        this.gatewayProperties = gatewayProperties;
        this.antPathMatcher = new AntPathMatcher();
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public Object run() throws ZuulException{
        RequestContext requestContext = RequestContext.getCurrentContext();
        HttpServletRequest request = requestContext.getRequest();

        String uri = request.getRequestURI();
        accessLog(request);

        List<String> limitPathList = securityProperties.getLimitPath();
        // A null or empty list means no path is blocked.
        if(!CollectionUtils.isEmpty(limitPathList)){
            for (String limitPath : limitPathList) {
                // Patterns match the URI as received, without the version normalisation used by
                // the signature filter.
                if (antPathMatcher.match(limitPath, uri)) {
                    throw new ZuulException("非法请求", HttpStatus.UNAUTHORIZED.value(), "无权限访问的api路径");
                }
            }
        }

        return null;
    }

    private void accessLog(HttpServletRequest request){
        String requestMethod = request.getMethod();
        if(HttpMethod.OPTIONS.matches(requestMethod)) {
            return;
        }

        String url = request.getRequestURI();
        for (String ignoreAccessLogUrl : gatewayProperties.getIgnoreAccessLogUrls()) {
            if(antPathMatcher.match(ignoreAccessLogUrl, url)) {
                return;
            }
        }

        String requestIp = WebUtils.getIpAddr(request);
        String params = WebUtils.getRequestParam(request);
        // Writes one line per request in the form [method][user agent][ip][uri][params], passed
        // with the ACCESS constant as the first argument.
        log.info(GatewayConstant.ACCESS, "[{}][{}][{}][{}][{}]", requestMethod, RequestUtils.getUserAgent(request), requestIp, url, params);
    }

    @Override
    public int filterOrder() {
        // One below the inherited order. Zuul runs lower orders first, so this filter runs ahead
        // of pre filters that keep the inherited order, such as the authentication, signature and
        // timestamp filters.
        return super.filterOrder() - 1;
    }
}
