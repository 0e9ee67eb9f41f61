/*
 * Shared string keys for request parameters, token-renewal flags and renewal headers, plus one
 * SLF4J marker, held as public static constants in a class that cannot be instantiated.
 */
package com.zennerix.gateway.constant;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class GatewayConstant {

    /**
     * The empty private constructor blocks instantiation, so the constants are reached only
     * through the class name.
     */
    private GatewayConstant() {
    }

    /**
     * 用户ID key
     */
    public static final String USER_ID_KEY = "userId";

    /**
     * 获取Client版本信息
     */
    public static final String CLIENT_APP_VERSION_KEY = "curVer";

    /**
     * 平台信息使用key
     */
    public static final String CLIENT_PLATFORM_KEY = "platform";

    /**
     * 嵌入请求场景使用的平台信息key
     */
    public static final String NESTED_PLATFORM_KEY = "nestedPlatform";

    /**
     * 标识来源应用 key
     */
    public static final String SOURCE_APP = "srcApp";

    /**
     * 安全认证规则 key
     */
    public static final String AUTH_REGULATION_KEY = "security";

    /**
     * 是否有版本 key
     */
    public static final String HAS_VERSION = "hv";

    /**
     * 刷新token标识字段
     */
    public static final String EGG_RENEW_TOKEN_FLAG_NAME = "eggRenew";

    /**
     * 需要egg服务刷新token的标识
     */
    public static final String REQUIRED_EGG_RENEW_TOKEN_FLAG = "renew";

    /**
     * 刷新后的access token 放置到请求头中的key
     */
    public static final String RENEW_EGG_ACCESS_TOKEN_HEADER_NAME = "renew-access-token";

    /**
     * 刷新refresh token 使用的请求头key
     */
    public static final String RENEW_EGG_REFRESH_TOKEN_HEADER_NAME = "renew-refresh-token";


    /**
     * Created once at class load from MarkerFactory under the name "access"; log calls tagged with
     * it can be filtered or routed separately by the logging configuration.
     */
    public static final Marker ACCESS = MarkerFactory.getMarker("access");

}
