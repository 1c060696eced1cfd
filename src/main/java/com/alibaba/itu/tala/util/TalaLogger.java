/*
 * Single shared logger that turns each call into an Eclipse IStatus under the plugin id and writes
 * it to the bundle's log, or to standard error when no bundle is found.
 */
package com.alibaba.itu.tala.util;

import com.alibaba.itu.tala.ReviewPlugin;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 日志类，写入插件的Eclipse日志（.metadata/.log）
 */
public class TalaLogger {

    private static final TalaLogger logger = new TalaLogger();

    // 不在OSGi中运行时（如单独运行的main）没有插件日志，写到标准错误输出
    private final ILog log;

    private TalaLogger() {
        Bundle bundle = FrameworkUtil.getBundle(TalaLogger.class);
        // FrameworkUtil returns null outside an OSGi framework, which leaves log null and routes
        // output to System.err.
        log = bundle == null ? null : ILog.of(bundle);
    }

    public static TalaLogger getLogger() {
        return logger;
    }

    /**
     * 只在Eclipse以debug模式启动时记录
     */
    public void debug(String message) {
        if (Platform.inDebugMode()) {
            // Debug messages are written at INFO severity.
            write(IStatus.INFO, message, null);
        }
    }

    public void info(String message) {
        write(IStatus.INFO, message, null);
    }

    public void warning(String message) {
        write(IStatus.WARNING, message, null);
    }

    public void error(String message) {
        write(IStatus.ERROR, message, null);
    }

    public void error(String message, Throwable ex) {
        write(IStatus.ERROR, message, ex);
    }

    public void error(Throwable ex) {
        // A null throwable logs the message "null" with no stack trace.
        write(IStatus.ERROR, ex == null ? null : ex.toString(), ex);
    }

    private void write(int severity, String message, Throwable ex) {
        // String.valueOf makes a null message log as "null".
        IStatus status = new Status(severity, ReviewPlugin.PLUGIN_ID, String.valueOf(message), ex);
        if (log != null) {
            log.log(status);
        } else {
            System.err.println(status);
        }
    }
}
