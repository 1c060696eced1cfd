package com.alibaba.itu.tala;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Runs the plug-in's tests inside the workbench, on its UI thread, when -Dtala.test.out=FILE is given
 * (scripts/test.sh); writes the JUnit report and "N passed, N failed" to FILE, then closes the workbench.
 */
public class AllTests implements IStartup {

    static final Class<?>[] TESTS = {
        PluginTest.class,
    };

    public void earlyStartup() {
        final String out = System.getProperty("tala.test.out");
        if (out == null) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(new Runnable() {
            public void run() {
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                JUnitCore core = new JUnitCore();
                core.addListener(new TextListener(new PrintStream(report, true)));
                Result result = core.run(TESTS);
                String line = (result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed";
                try {
                    Files.writeString(Path.of(out), report + line + "\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                workbench.close();
            }
        });
    }
}
