/*
 * Verifies that a request's parameters or body were signed with the secret belonging to its source
 * app and platform. run() asks matchUrl whether the path and source app are exempt. If not,
 * validSignature builds the signed string with getSignStr, picks the secret through getSecret or
 * getNestedSecret, and compares the MD5 of string plus secret with the sign parameter.
 * ZuulExceptions pass through unchanged; any other exception is logged and turned into a 400, so
 * the caller only sees ZuulException.
 */
package com.zennerix.gateway.zuul.filter.impl;

import com.zennerix.gateway.constant.GatewayConstant;
import com.zennerix.gateway.constant.SecurityConstant;
import com.zennerix.gateway.properties.SecurityProperties;
import com.zennerix.gateway.utils.ApiVersionUtils;
import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.gateway.zuul.filter.AbstractZuulFilter;
import com.zennerix.newidea.component.tools.MD5Util;
import com.zennerix.newidea.component.tools.StringUtils;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 接口参数签名校验
 */
public class SignaturePreFilter extends AbstractZuulFilter {
    private static  final Logger log = LoggerFactory.getLogger(SignaturePreFilter.class);

    private SecurityProperties securityProperties;
    private AntPathMatcher antPathMatcher;

    public SignaturePreFilter(SecurityProperties securityProperties){
        this.securityProperties = securityProperties;
        this.antPathMatcher = new AntPathMatcher();
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public Object run() throws ZuulException {
        // With signature checking disabled, every request passes through.
        if(!securityProperties.isEnableSignature()) {
            return null;
        }

        RequestContext requestContext = RequestContext.getCurrentContext();
        HttpServletRequest request = requestContext.getRequest();
        String uri = request.getRequestURI();
        try {
            String srcApp = RequestUtils.getRequestField(requestContext, GatewayConstant.SOURCE_APP);
            if (matchUrl(uri ,srcApp)) {
                validSignature(requestContext, request, uri);
            }
            return null;
        } catch (ZuulException e){
            // The exception is rethrown as is so its specific status and message survive instead
            // of being replaced by the generic one below.
            throw e;
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "未知错误");
        }
    }

    /**
     * 校验请求签名
     */
    private void validSignature(RequestContext requestContext, HttpServletRequest request, String url) throws ZuulException {
        String requestApiSign = getSignStr(request);
        String actual = request.getParameter(SecurityConstant.SIGNATURE_PARAM_KEY);
        String secret = getSecret(requestContext, request, url);//根据请求来源获取签名密钥
        // The secret is appended, not prepended: sign string "a=1b=2" with secret S hashes
        // "a=1b=2S", and the client must send that digest as the sign parameter.
        String expect = MD5Util.standardMd5(requestApiSign + secret);
        if (StringUtils.notEquals(expect, actual)) {
            log.error("签名错误，expect:[{}],actual:[{}],origin:[{}]", expect, actual, requestApiSign);
            logError("签名校验错误", request);
            throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "签名校验失败");
        }

    }

    /**
     * 根据请求的来源应用和平台获取签名密钥
     */
    private String getSecret(RequestContext requestContext, HttpServletRequest request, String url) throws ZuulException {
        // Both srcApp and platform must be present, otherwise the request is rejected with 400
        // before any config lookup.
        String srcApp = RequestUtils.getRequestField(requestContext, GatewayConstant.SOURCE_APP);// 来源应用类型
        String platform = RequestUtils.getRequestField(requestContext, GatewayConstant.CLIENT_PLATFORM_KEY);// 平台类型
        String nestedPlatform = RequestUtils.getRequestField(requestContext, GatewayConstant.NESTED_PLATFORM_KEY);
        // 携带来源应用和平台参数时获取对应的签名密钥
        if (null != srcApp && null != platform) {
            // 来源于嵌套平台
            if (StringUtils.isNotBlank(nestedPlatform) && !"null".equals(nestedPlatform)) {
                return getNestedSecret(srcApp, platform, nestedPlatform);
            } else {
                // The first entry whose srcApp and platform both match wins; the map keys are not
                // consulted.
                for (SecurityProperties.SignatureConfig signatureConfig : securityProperties.getAppSign().values()) {
                    if (StringUtils.equals(signatureConfig.getSrcApp(), srcApp)
                            && StringUtils.equals(signatureConfig.getPlatform(), platform)) {
                        return signatureConfig.getSecret();
                    }
                }
                log.error("[{}][{}]未配置对应的签名密钥，请进行配置", srcApp, platform);
                throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "请求来源的应用未配置对应的签名密钥");
            }
        } else {
            // 打印出url，便于定位未传参数的接口
            log.error("请求[{}]需要进行签名认证，但是未传递srcApp或platform参数，完整参数：{}", url, WebUtils.getRequestParam(request));
            throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "请求中不包含应用来源信息和平台参数");
        }
    }

    /**
     * 获取嵌套签名密钥
     *
     * @param srcApp         来源应用
     * @param platform       应用平台
     * @param nestedPlatform 内嵌应用平台
     */
    private String getNestedSecret(String srcApp, String platform, String nestedPlatform) throws ZuulException {
        // Matches on srcApp and nested platform only; platform appears just in the error message.
        for (SecurityProperties.NestedSignatureConfig nestedSignatureConfig : securityProperties.getNestedSign().values()) {
            if (StringUtils.equals(nestedSignatureConfig.getSrcApp(), srcApp)
                    && StringUtils.equals(nestedSignatureConfig.getNestedPlatform(), nestedPlatform)) {
                return nestedSignatureConfig.getSecret();
            }
        }
        log.error("前端请求,srcApp：[{}]， 平台类型：[{}]，内嵌平台类型: [{}],未配置对应的签名密钥，请进行配置", srcApp, platform, nestedPlatform);
        throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "请求来源的应用h5未配置对应的签名密钥");
    }

    /**
     * 获取签名字符串
     */
    private String getSignStr(HttpServletRequest request){
        String paramStr;

        // POST, PUT and DELETE sign the raw body when it is non-empty. An empty body, and every
        // other method, falls back to the sorted parameter string.
        if(RequestMethod.POST.name().equals(request.getMethod())
                || RequestMethod.PUT.name().equals(request.getMethod())
                || RequestMethod.DELETE.name().equals(request.getMethod())
                ){
            String requestBody = WebUtils.getRequestBodyContent(request);
            if ("".equals(requestBody)){
                paramStr = getParamStr(request);
            }else{
                paramStr = requestBody;
            }
        }else {
            paramStr = getParamStr(request);
        }
        return paramStr;
    }

    /**
     * 取的请求参数： URLParam + FormData参数，按参数名排序并排除sign
     */
    private String getParamStr(HttpServletRequest request){
        Map<String, String[]> paramMap = request.getParameterMap();
        StringBuilder param = new StringBuilder();
        // Parameters b=2, a=1, sign=x give keys a, b, sign after sorting and the string "a=1b=2".
        // A repeated key a=1&a=3 contributes "a=1a=3". Pairs are joined with no separator, and
        // empty key names are dropped.
        String[] keyArr = paramMap.keySet().toArray(new String[0]);
        Arrays.sort(keyArr);
        for(String key : keyArr){
            if (StringUtils.isNotEmpty(key) && !SecurityConstant.SIGNATURE_PARAM_KEY.equals(key)) {
                String[] valueArray = paramMap.get(key);
                for(String value : valueArray){
                    param.append(key).append("=").append(value);
                }
            }
        }
        return param.toString();
    }

    /**
     * 判断请求是否需要签名校验，跳过配置中无需校验的接口和来源应用
     */
    private boolean matchUrl(String uri ,String srcApp){
        String finalUrl = ApiVersionUtils.replace(uri);
        // Skip patterns match the version-normalised path, unlike the authentication filter's
        // pattern lists.
        for (String urlPatter : securityProperties.getSkipSignUrls()) {
            if (antPathMatcher.match(urlPatter, finalUrl)) {
                return false;
            }
        }
        // A source app in the skip set bypasses the check on every path.
        return !securityProperties.getSkipSignSrcApp().contains(srcApp);
    }
}
