/*
 * Looks up message text in one resource bundle, loaded when the class is first used, falling back
 * to the key itself.
 */
package com.alibaba.itu.tala.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 国际化资源，读取com/alibaba/itu/tala/util/messages.properties
 */
public class ResourceI18n {

    static final String BUNDLE_NAME = "com.alibaba.itu.tala.util.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private ResourceI18n() {
    }

    /**
     * 取key对应的文本，有参数时用MessageFormat格式化；没有这个key时返回key本身
     */
    public static String get(String key, Object... args) {
        String text;
        try {
            text = RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            text = key;
        }
        // Without args the text is returned untouched; with args MessageFormat fills placeholders,
        // so "{0} issues" with 3 gives "3 issues", and single quotes act as escapes.
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
