package com.zennerix.newidea.component.tools;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * Stand-in for the maker's MD5 tool, which no registry serves.
 */
public class MD5Util {

    private MD5Util() {
    }

    /**
     * 32-character lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String standardMd5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
