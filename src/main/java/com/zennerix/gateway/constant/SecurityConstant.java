/*
 * Static key names for the access token, refresh token and signature parameter, in a
 * non-instantiable class.
 */
package com.zennerix.gateway.constant;

public class SecurityConstant {

    private SecurityConstant() {

    }

    public static final String ACCESS_TOKEN_KEY = "accessToken";
    public static final String REFRESH_TOKEN_KEY = "refreshToken";

    public static final String SIGNATURE_PARAM_KEY = "sign";

}
