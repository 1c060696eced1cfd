/*
 * Opens modal error and information dialogs on the plugin shell, resolving both title and text
 * through ResourceI18n so either may be a bundle key or literal text.
 */
package com.alibaba.itu.tala.util;

import com.alibaba.itu.tala.ReviewPlugin;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * 提示框：标题和内容都用messages中的key，内容可带参数
 */
public class DialogManager {

    private static final String ERROR_TITLE_KEY = "ReviewDialog.errorDialog.title";
    private static final String INFO_TITLE_KEY = "ReviewDialog.infoDialog.title";

    private DialogManager() {
    }

    /**
     * 错误提示框，titleKey为空时用默认标题；messageKey不是key时原样显示
     */
    public static void openErrorDialog(String titleKey, String messageKey, Object... args) {
        // The message is formatted only when args are given.
        MessageDialog.openError(ReviewPlugin.getShell(), getTitle(titleKey, ERROR_TITLE_KEY),
                ResourceI18n.get(messageKey, args));
    }

    /**
     * 信息提示框，titleKey为空时用默认标题；messageKey不是key时原样显示
     */
    public static void openInfoDialog(String titleKey, String messageKey, Object... args) {
        MessageDialog.openInformation(ReviewPlugin.getShell(), getTitle(titleKey, INFO_TITLE_KEY),
                ResourceI18n.get(messageKey, args));
    }

    private static String getTitle(String titleKey, String defaultKey) {
        // A null or blank titleKey falls back to the default key, and a key absent from the bundle
        // is shown as written.
        return ResourceI18n.get(StringUtil.isEmpty(titleKey) ? defaultKey : titleKey);
    }
}
