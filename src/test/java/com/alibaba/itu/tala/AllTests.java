/*
 * Hooks into workbench startup and, only when the output property is set, runs the listed JUnit
 * classes on the display thread, collects the text report in memory, appends a pass/fail line and
 * writes it to one file before closing the workbench.
 */
package com.alibaba.itu.tala;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * Names are relative to this class's package; a test class runs only if it is listed here.
     */
    static final String[] TESTS = {
        "PluginTest",
        "database.ReviewIssueHandlerTest",
        "database.SuperReviewerHandlerTest",
        "util.TalaCommomTest",
        "ui.view.list.ReviewListViewTest",
        "ui.view.ReviewExportTest",
        "ui.view.editor.ReviewEditorTest",
        "ui.view.history.HistoryTest",
        "ui.preference.PreferenceTest",
        "ui.view.task.TaskTest",
    };

    public void earlyStartup() {
        final String out = System.getProperty("tala.test.out");
        if (out == null) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        // asyncExec queues the run on the UI thread, so earlyStartup returns at once and
        // widget-touching tests run where SWT allows.
        workbench.getDisplay().asyncExec(new Runnable() {
            public void run() {
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                JUnitCore core = new JUnitCore();
                core.addListener(new TextListener(new PrintStream(report, true)));
                // -Dtala.test.only=Name,Name runs only those classes (simple names)
                String only = "," + System.getProperty("tala.test.only", "") + ",";
                List<Class<?>> classes = new ArrayList<Class<?>>();
                for (String name : TESTS) {
                    // For PluginTest, which has no dot, lastIndexOf gives -1 and the whole name is
                    // used.
                    if (only.length() == 2 || only.contains("," + name.substring(name.lastIndexOf('.') + 1) + ",")) {
                        try {
                            classes.add(Class.forName("com.alibaba.itu.tala." + name));
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                Result result = core.run(classes.toArray(new Class<?>[0]));
                // Passed is run count minus failures, so 10 run with 2 failures writes "8 passed,
                // 2 failed".
                String line = (result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed";
                try {
                    Files.writeString(Path.of(out), report + line + "\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The workbench closes even when writing the file fails.
                workbench.close();
            }
        });
    }
}
