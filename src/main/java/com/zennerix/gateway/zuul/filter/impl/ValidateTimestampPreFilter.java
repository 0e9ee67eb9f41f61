/*
 * When timestamp validation is enabled, rejects with 400 any request whose cliTime field differs
 * from the gateway clock by more than the configured number of milliseconds. A cliTime that is not
 * all digits is only logged as an error, and a missing one as info, so both still pass.
 */
package com.zennerix.gateway.zuul.filter.impl;

import com.zennerix.gateway.properties.SecurityProperties;
import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.gateway.zuul.filter.AbstractZuulFilter;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * 校验请求时间戳
 */
public class ValidateTimestampPreFilter extends AbstractZuulFilter {
    private static  final Logger log = LoggerFactory.getLogger(ValidateTimestampPreFilter.class);

    private SecurityProperties securityProperties;

    public ValidateTimestampPreFilter(SecurityProperties securityProperties){
        this.securityProperties = securityProperties;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public Object run() throws ZuulException {
        if (securityProperties.isEnableApiTimestampValidate()) {
            RequestContext requestContext = RequestContext.getCurrentContext();
            HttpServletRequest request = requestContext.getRequest();
            String cliTime = RequestUtils.getRequestField(requestContext, "cliTime");
            // NumberUtils.isDigits returns false for null and empty strings, so those fall to the
            // branches below.
            if(NumberUtils.isDigits(cliTime)) {
                // The difference is absolute, so fast and slow client clocks are judged alike: a
                // cliTime 1000 ms behind now gives 1000, which passes a limit of 60000.
                long deviateVal = Math.abs(Long.valueOf(cliTime) - System.currentTimeMillis());
                if (deviateVal > securityProperties.getExpiredRequestMilliseconds()) {
                    log.error("请求时间戳错误,请求IP：[{}]，请求参数：[{}],偏差值：[{}]，UA:[{}]", WebUtils.getIpAddr(request), WebUtils.getRequestParam(request), deviateVal, RequestUtils.getUserAgent(request));
                    throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "请求时间不在合法范围");
                }
            } else if(null != cliTime) {
                logError("请求中的cliTime不是一个有效的时间格式", request);
            } else {
                logInfo("请求未提供时间戳", request);
            }
        }
        return null;
    }
}
