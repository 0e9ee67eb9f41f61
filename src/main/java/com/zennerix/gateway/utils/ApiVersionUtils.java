package com.zennerix.gateway.utils;

/**
 * Strips the API version segment, such as v1 or v2.1, from a uri.
 */
public class ApiVersionUtils {

    private ApiVersionUtils() {
    }

    public static String replace(String uri) {
        return uri.replaceFirst("/v\\d+(\\.\\d+)*(?=/|$)", "");
    }
}
