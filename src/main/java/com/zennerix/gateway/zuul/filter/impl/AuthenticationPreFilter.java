/*
 * Rejects requests to protected paths unless they carry an unexpired access token signed with the
 * secret configured for their source app. run() asks isSecurityUri whether the path needs a token,
 * reads the token from a header, parses it with parseToken and checks its expiry. It then lets
 * judgeAccessTokenExpired mark the request context and forwarded headers for renewal, and has
 * checkTokenUserIdConsistency compare the token's user id with the one sent in the request. Each
 * rejection is a ZuulException carrying a 401, 400 or 403 status.
 */
package com.zennerix.gateway.zuul.filter.impl;

import com.zennerix.component.jwt.bo.JwtTokenBO;
import com.zennerix.component.jwt.util.JwtUtil;
import com.zennerix.gateway.constant.GatewayConstant;
import com.zennerix.gateway.constant.SecurityConstant;
import com.zennerix.gateway.properties.SecurityProperties;
import com.zennerix.gateway.utils.ApiVersionUtils;
import com.zennerix.gateway.utils.RequestUtils;
import com.zennerix.gateway.zuul.filter.AbstractZuulFilter;
import com.zennerix.newidea.component.tools.StringUtils;
import com.zennerix.newidea.component.util.WebUtils;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;

/**
 * 校验请求中的accessToken是否有效
 */
public class AuthenticationPreFilter extends AbstractZuulFilter {
    private static  final Logger log = LoggerFactory.getLogger(AuthenticationPreFilter.class);

    /**
     * Holds the settings: the on/off switch, the URL pattern lists, per-app token secrets, the
     * renewal window and the consistency-check flag.
     */
    private SecurityProperties securityProperties;
    /**
     * A single Ant-style matcher is reused across requests for the skip and check URL patterns.
     */
    private AntPathMatcher antPathMatcher;

    public AuthenticationPreFilter(SecurityProperties securityProperties){
        this.securityProperties = securityProperties;
        this.antPathMatcher = new AntPathMatcher();
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public Object run() throws ZuulException {
        // When authentication is switched off, every request passes without any token check.
        if (!securityProperties.getOpenAuthentication()) {
            return null;
        }
        RequestContext requestContext = RequestContext.getCurrentContext();
        HttpServletRequest request = requestContext.getRequest();
        String uri = request.getRequestURI();

        if (isSecurityUri(uri)) {
            String accessToken = request.getHeader(SecurityConstant.ACCESS_TOKEN_KEY);
            if(!StringUtils.isNotBlank(accessToken)) {
                log.warn("请求地址[{}]需要鉴权，但是请求参数中不存在[token],请求参数：{}",request.getRequestURI(), WebUtils.getRequestParam(request));
                throw new ZuulException("非法请求", HttpStatus.UNAUTHORIZED.value(), "AccessToken不存在，请重新登录或通过RefreshToken刷新");
            }
            JwtTokenBO jwtTokenBO = parseToken(requestContext, accessToken);
            // Expiration is held in seconds and compared in milliseconds: a claim of 1000 becomes
            // 1000000 ms and fails once the clock passes it. A token with no expiration claim
            // counts as expired.
            if(Objects.isNull(jwtTokenBO.getExpirationSeconds()) || jwtTokenBO.getExpirationSeconds() * 1000L < System.currentTimeMillis()) {
                logError("accessToken已过期", request);
                throw new ZuulException("非法请求", HttpStatus.UNAUTHORIZED.value(), "AccessToken已过期，请重新登录或通过RefreshToken刷新");
            }

            // A token without this claim skips both the renewal marking and the user id
            // consistency check below.
            String userId = jwtTokenBO.getBodyWithString(GatewayConstant.USER_ID_KEY);

            //判断是否需要自动续期
            judgeAccessTokenExpired(jwtTokenBO,requestContext,userId);

            if(StringUtils.isNotBlank(userId)) {
                checkTokenUserIdConsistency(requestContext, request, userId);
            }
        }
        return null;
    }

    /**
     * 判断accessToken是否即将过期，需要自动续期时在请求上下文中进行标记
     */
    private void judgeAccessTokenExpired(JwtTokenBO jwtTokenBO,RequestContext requestContext,String userId){
        if(StringUtils.isBlank(userId)){
            return;
        }

        // 蛋壳应用的token自动续约处理
        String srcApp = RequestUtils.getRequestField(requestContext, GatewayConstant.SOURCE_APP);
        if(Objects.nonNull(srcApp) && Objects.equals(srcApp,securityProperties.getEggSrcApp())){
            // Remaining lifetime in whole seconds, truncated. With expiry 5000 s and current time
            // 4880500 ms this gives (5000000 - 4880500) / 1000 = 119.
            Long tokenExpiredSecond = (jwtTokenBO.getExpirationSeconds() * 1000L - System.currentTimeMillis())/1000L;
            //判断accessToken还有多久过期
            if(tokenExpiredSecond <= securityProperties.getAccessTokenRenewSeconds()){
                requestContext.set(GatewayConstant.USER_ID_KEY, userId);
                requestContext.set(GatewayConstant.EGG_RENEW_TOKEN_FLAG_NAME, GatewayConstant.REQUIRED_EGG_RENEW_TOKEN_FLAG);
                requestContext.addZuulRequestHeader(GatewayConstant.USER_ID_KEY, userId);
                requestContext.addZuulRequestHeader(GatewayConstant.EGG_RENEW_TOKEN_FLAG_NAME, GatewayConstant.REQUIRED_EGG_RENEW_TOKEN_FLAG);
                if(log.isDebugEnabled()){
                    log.debug("用户：{},accessToken还有{}秒过期，需要自动续约",userId,tokenExpiredSecond);
                }
            }
        }
    }

    private JwtTokenBO parseToken(RequestContext requestContext, String token) throws ZuulException {
        String srcApp = RequestUtils.getRequestField(requestContext, GatewayConstant.SOURCE_APP);
        // The secret is looked up by the source app field read from the request, so each app's
        // tokens are verified with that app's own key.
        String tokenSecret = securityProperties.getAppTokenSecret().get(srcApp);
        if(null == tokenSecret) {
            log.error("[{}]未配置对应的签名密钥，请进行配置", srcApp);
            throw new ZuulException("非法请求", HttpStatus.BAD_REQUEST.value(), "请求来源的应用未配置对应的认证密钥");
        }
        return JwtUtil.parseToken(token, tokenSecret);
    }

    /**
     * Acts only when the consistency check is enabled and the request itself supplies a user id. A
     * request without one passes, and a differing one is rejected with 403.
     */
    private void checkTokenUserIdConsistency(RequestContext requestContext, HttpServletRequest request, String userId) throws ZuulException {
        if(securityProperties.isCheckTokenUserIdConsistency()) {
            String requestUserId = RequestUtils.getRequestField(requestContext, GatewayConstant.USER_ID_KEY);
            if(StringUtils.isNotBlank(requestUserId) && !StringUtils.equals(requestUserId, userId)) {
                logError("token中的userId与请求中的不一致", request);
                throw new ZuulException("非法请求", HttpStatus.FORBIDDEN.value(), "请求的Token与参数中的UserId不一致");
            }
        }
    }

    /**
     * 判断请求URI是否属于鉴权的API
     */
    private boolean isSecurityUri(String uri) {
        // This version-normalised path is used only by the segment check at the end; both pattern
        // lists match the raw URI.
        String processUrl = ApiVersionUtils.replace(uri);
        // Skip patterns are checked first, so a URI matching both lists is not authenticated.
        for (String skipCheckTokenUrl : securityProperties.getSkipCheckTokenUrls()) {
            if(antPathMatcher.match(skipCheckTokenUrl, uri)) {
                return false;
            }
        }

        for (String checkTokenUrl : securityProperties.getCheckTokenUrls()) {
            if (antPathMatcher.match(checkTokenUrl, uri)) {
                return true;
            }
        }

        // As a fallback, a path counts as protected when any segment equals the auth key: with key
        // K, "/a/K/b" splits into "a", "K", "b" and matches.
        String[] uriComponent = StringUtils.split(processUrl, "/");

        if (uriComponent != null) {
            for (String uriPart : uriComponent) {
                if(GatewayConstant.AUTH_REGULATION_KEY.equals(uriPart)) {
                    return true;
                }
            }
        }
        return false;
    }

}
