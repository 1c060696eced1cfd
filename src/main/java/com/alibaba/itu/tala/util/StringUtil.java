/*
 * Null-tolerant blank checks and truncation.
 */
package com.alibaba.itu.tala.util;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * @return null、空串或只含空白字符时返回true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 截取字符串，最多保留maxLen个字符；null原样返回
     */
    public static String getSubStr(String str, int maxLen) {
        if (str == null || str.length() <= maxLen) {
            return str;
        }
        // A negative maxLen gives an empty string; "abcdef" with maxLen 3 gives "abc".
        return str.substring(0, Math.max(maxLen, 0));
    }
}
