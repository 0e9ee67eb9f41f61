/*
 * Binds settings under api.gateway.security to token lifetimes, authentication and signature
 * switches, URL lists and per-app secret maps, falling back to the field defaults when a setting
 * is absent. The two nested classes give the value shape of the appSign and nestedSign maps, so
 * each map key carries its own source app, platform and secret.
 */
package com.zennerix.gateway.properties;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "api.gateway.security")
public class SecurityProperties {

    /**
     * 应用token鉴权的密钥配置，key是app原始值，value是对应的token密钥
     */
    private Map<String, String> appTokenSecret = Maps.newHashMap();

    /**
     * 登录认证使用的accessToken过期时间，单位是秒
     */
    private long accessTokenExpired = 720000L;

    /**
     * refreshToken的过期时间，单位是秒
     */
    private long refreshTokenExpired = 2592000L;

    /**
     * token刷新时间，单位是秒
     */
    private long tokenRenew = 1800;

    /**
     * 启动token校验认证
     */
    private boolean enableAuth = true;

    /**
     * 是否验证token和uid的一致性
     */
    private boolean checkTokenUserIdConsistency = true;

    /**
     * 需要进行token校验的 url
     */
    private List<String> checkTokenUrls = Lists.newArrayList();

    /**
     * 不进行token校验的 url
     */
    private List<String> skipCheckTokenUrls = Lists.newArrayList();

    /**
     * 是否开放接口时间戳验证
     */
    private boolean enableApiTimestampValidate = true;

    /**
     * 是否开启接口签名验证
     */
    private boolean enableSignature = true;

    /**
     * 应用签名密钥配置 key App原始值
     */
    private Map<String, SignatureConfig> appSign = Maps.newHashMap();

    /**
     * 嵌入请求场景的签名配置
     */
    private Map<String, NestedSignatureConfig> nestedSign = Maps.newHashMap();

    /**
     * 请求过期毫秒数
     */
    private long expiredRequestMilliseconds = 30000;

    /**
     * egg服务端使用的accessToken过期时间，单位是秒
     */
    private int eggAccessTokenExpiredSeconds = 1800;

    /**
     * 跳过签名验证机制的url
     */
    public List<String> skipSignUrls = Lists.newArrayList();

    /**
     * 跳过签名验证机制的srcApp
     */
    public List<String> skipSignSrcApp = Lists.newArrayList();

    private List<String> limitPath = Lists.newArrayList();

    /**
     * Boxed Boolean rather than a primitive, so it can hold null if set that way; it defaults to
     * true.
     */
    private Boolean openAuthentication = true;

    /**
     * access token 刷新时机，单位是秒
     */
    private int accessTokenRenewSeconds = 300;

    /**
     * egg源信息标识
     */
    private String eggSrcApp = "egg";

    /**
     * Value type of appSign, where each map key gets its own source app, platform and signing
     * secret.
     */
    @Data
    public static class SignatureConfig {

        private String srcApp;

        private String platform;

        private String secret;

    }

    /**
     * Value type of nestedSign; same shape as SignatureConfig but with a nested platform in place
     * of the platform.
     */
    @Data
    public static class NestedSignatureConfig {

        private String srcApp;

        private String nestedPlatform;

        private String secret;

    }

}
