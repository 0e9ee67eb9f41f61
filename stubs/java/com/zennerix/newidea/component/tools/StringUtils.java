package com.zennerix.newidea.component.tools;

/**
 * Stand-in for the maker's string tools, which no registry serves: commons-lang3's StringUtils
 * plus notEquals.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean notEquals(CharSequence a, CharSequence b) {
        return !equals(a, b);
    }
}
