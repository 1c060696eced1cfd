/*
 * Static pass-through to ResourceI18n: both methods read the same bundle and share its missing-key
 * fallback.
 */
package com.alibaba.itu.tala.util;

/**
 * AOne任务部分的国际化资源，与ResourceI18n使用同一个messages文件
 */
public class AOneI18n {

    private AOneI18n() {
    }

    public static String getString(String key) {
        return ResourceI18n.get(key);
    }

    public static String format(String key, Object... args) {
        return ResourceI18n.get(key, args);
    }
}
