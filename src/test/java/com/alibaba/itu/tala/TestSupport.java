/*
 * Shared helpers for tests that run inside a live workbench on its UI thread. They reset and seed
 * the review tables through a DBBase subclass, set the plug-in's current group in its preference
 * store, open workspace projects, pump the SWT event loop and answer modal dialogs by timer. The
 * dialog helpers must be called before the action that opens the dialog. A modal dialog blocks its
 * caller in its own event loop, and only timers already queued can run there. Every seeded row
 * uses GROUP and SVN, so tests can compare results against those constants.
 */
package com.alibaba.itu.tala;

import com.alibaba.itu.tala.database.DBBase;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.ui.preference.GeneralPreferencePage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Fixtures of the in-workbench tests: the database (MariaDB of scripts/db.sh), the workspace projects checked out
 * from the SVN server of scripts/svn.sh by scripts/test.sh, the stand-in server, and the UI event loop.
 */
public final class TestSupport {
    /**
     * resetDb writes these as the single group row and as the current group; addIssue and
     * addReviewer tag every row they insert with GROUP.
     */
    public static final String GROUP = "g1";
    public static final String SERIAL = "s1";
    /**
     * Repository root that addIssue puts in front of each issue's target file URL.
     */
    public static final String SVN = "http://127.0.0.1:8089/svn/demo";

    /** Direct SQL through the plug-in's own connection code. */
    public static final class Db extends DBBase {
        /**
         * Exposes the inherited update and queryForList, so tests can run any SQL with a list of
         * parameters, as the handlers do.
         */
        public int exec(String sql, Object... params) {
            return update(sql, params);
        }

        public List<Map<String, Object>> rows(String sql, Object... params) {
            return queryForList(sql, params);
        }
    }

    /**
     * One instance, shared by every test and helper.
     */
    public static final Db DB = new Db();

    private TestSupport() {
    }

    public static IPreferenceStore prefs() {
        return ReviewPlugin.getDefault().getPreferenceStore();
    }

    /** Empty tables, one group (g1/s1) chosen as the current group. */
    public static void resetDb() {
        // Clears every table the tests write to; afterwards only the one group row inserted below
        // exists.
        for (String table : new String[] { "tala_review_issue", "tala_reviewer", "tala_task", "tala_svn", "tala_group" }) {
            DB.exec("delete from " + table);
        }
        // The group row goes in before the preference names it, so the current group always refers
        // to a row of tala_group.
        DB.exec("insert into tala_group(group_key,serial_id) values(?,?)", GROUP, SERIAL);
        prefs().setValue(GeneralPreferencePage.WORKGROUP_KEY, GROUP);
        ReviewerHandler.getInstance().cleanReviewer();
        ReviewPlugin.getDefault().checkDbUseable();
    }

    public static long addIssue(String project, String file, int line, String summary, String severity, String status,
            String type, String reviewer) {
        // The URL keeps the file path after its first segment: for "/demo/src/Main.java",
        // indexOf('/', 1) is 5, so the URL ends in "/trunk/src/Main.java". Each issue gets an
        // empty task id, is assigned to bob and has the description "d " plus its summary, which
        // the search tests rely on.
        DB.exec("insert into tala_review_issue(task_id,group_key,target_file_url,project,target_file,line_number,reviewer,"
                + "is_deleted,assigned_to,summary,description,type,severity,status,gmt_created,gmt_modified)"
                + " values('',?,?,?,?,?,?,'0',?,?,?,?,?,?,now(),now())", GROUP, SVN + "/trunk" + file.substring(file.indexOf('/', 1)),
                project, file, line, reviewer, "bob", summary, "d " + summary, type, severity, status);
        // Takes the new id as the largest review_id, which holds only while no other insert runs
        // between the two statements.
        return (Long) DB.rows("select max(review_id) id from tala_review_issue").get(0).get("id");
    }

    public static void addReviewer(String name, String accountId, String notify) {
        // is_deleted starts at '0'; the notify flag is stored exactly as given.
        DB.exec("insert into tala_reviewer(reviewer_name,group_key,accountId,is_notify,is_deleted,gmt_created,gmt_modified)"
                + " values(?,?,?,?,'0',now(),now())", name, GROUP, accountId, notify);
    }

    /**
     * getActiveWorkbenchWindow returns null when no workbench window is active, so this needs an
     * active window.
     */
    public static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** A workspace project over the working copy that scripts/test.sh checked out into the workspace folder. */
    public static IProject project(String name) throws Exception {
        // Creation is skipped when the project already exists, so repeated calls reuse it. Open
        // and a full refresh run on every call, so files changed on disk since the last call
        // become visible.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    /** Runs the event loop until the condition holds (false after the timeout). */
    public static boolean spin(BooleanSupplier until, long millis) {
        // Display.getCurrent is null off the UI thread, so spin must run on that thread.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any wait, so one that already holds returns true at once;
        // after that it is tested again after each dispatched event or wake-up.
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!display.readAndDispatch()) {
                // With no events pending, sleep could block until the next OS event. The empty 20
                // ms timer wakes it, so the condition and the deadline are rechecked at least that
                // often.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        return true;
    }

    /**
     * Answers the next modal dialog that has a button with this text (after optionally typing texts into its Text
     * fields in order); the list receives the texts of the dialog's labels and fields.
     */
    public static List<String> answerDialog(final String button, final String... typed) {
        // Returned at once and filled later by the timer, so the caller should read it only after
        // the dialog has closed.
        final List<String> seen = new ArrayList<String>();
        final Display display = Display.getCurrent();
        // The workbench window's shell is skipped, so its own buttons are never pressed.
        final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // Scheduled rather than run now, because the caller next opens the modal dialog, whose
        // event loop keeps dispatching timers while the caller is blocked. It retries every 200
        // ms, up to 150 times (about 30 seconds), then stops without error and leaves the list
        // empty.
        display.timerExec(200, new Runnable() {
            int tries;

            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell == main || shell.isDisposed() || !shell.isVisible()) {
                        continue;
                    }
                    List<Control> controls = new ArrayList<Control>();
                    collect(shell, controls);
                    Button target = null;
                    int field = 0;
                    for (Control control : controls) {
                        // Mnemonic ampersands are dropped, so "&OK" matches "OK"; when several
                        // buttons match, the last one in tree order wins.
                        if (control instanceof Button && button.equals(((Button) control).getText().replace("&", ""))) {
                            target = (Button) control;
                        }
                    }
                    // A shell without that button is passed over, and the next visible shell is
                    // tried.
                    if (target == null) {
                        continue;
                    }
                    for (Control control : controls) {
                        if (control instanceof Label) {
                            seen.add(((Label) control).getText());
                        } else if (control instanceof Text) {
                            // Typed values fill the editable Text fields in tree order. Read-only
                            // fields take no value, but their text is still recorded, like every
                            // field's text after typing.
                            if (field < typed.length && (((Text) control).getStyle() & SWT.READ_ONLY) == 0) {
                                ((Text) control).setText(typed[field++]);
                            }
                            seen.add(((Text) control).getText());
                        }
                    }
                    // The shell title is always the last entry.
                    seen.add(shell.getText());
                    // Pressing goes through the button's Selection listeners, as a click would;
                    // whether the dialog then closes is up to its own handlers.
                    target.notifyListeners(SWT.Selection, new Event());
                    return;
                }
                if (++tries < 150) {
                    display.timerExec(200, this);
                }
            }
        });
        return seen;
    }

    /**
     * Depth-first walk, parent before its children; this fixes the order in which fields are typed
     * into and texts are recorded.
     */
    static void collect(Control control, List<Control> into) {
        into.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, into);
            }
        }
    }

    /** The item of the view's toolbar, as the workbench built it, that runs this action. */
    public static ToolItem toolItem(IViewPart view, IAction action) {
        // Assumes the view's toolbar manager is a ToolBarManager, and matches items by the action
        // object itself rather than by its text.
        ToolBar bar = ((ToolBarManager) view.getViewSite().getActionBars().getToolBarManager()).getControl();
        for (ToolItem item : bar.getItems()) {
            if (item.getData() instanceof ActionContributionItem
                    && ((ActionContributionItem) item.getData()).getAction() == action) {
                return item;
            }
        }
        // An AssertionError makes a missing toolbar item a test failure instead of a null return.
        throw new AssertionError("no toolbar item for " + action.getText());
    }

    /** GET on the stand-in server (results or messages), as text. */
    public static String standIn(String what) throws Exception {
        // The prefix comes from the tala.server.url system property; if it is unset, string
        // concatenation yields "null" and the URL is malformed. Try-with-resources closes the
        // stream, and the body is decoded as UTF-8.
        try (InputStream in = new URL(System.getProperty("tala.server.url") + what).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Answers dialogs one after the other, each step {shell title, button, typed...}: a step waits for a visible
     * shell with that title and button and is only looked for once the step before it has pressed its button
     * (so a dialog opened from a dialog, or one that stays open, is answered in turn). One list of seen texts
     * (as answerDialog) per step.
     */
    public static List<List<String>> answerInTurn(final String[]... steps) {
        // One list per step, created up front so the indices line up with the steps even when a
        // later step is never reached.
        final List<List<String>> seen = new ArrayList<List<String>>();
        final Display display = Display.getCurrent();
        for (int i = 0; i < steps.length; i++) {
            seen.add(new ArrayList<String>());
        }
        display.timerExec(200, new Runnable() {
            int step;
            int tries;

            public void run() {
                // Only the current step is looked for. A shell must match its title; unlike
                // answerDialog, the workbench window is not excluded.
                String[] s = steps[step];
                for (Shell shell : display.getShells()) {
                    if (shell.isDisposed() || !shell.isVisible() || !s[0].equals(shell.getText())) {
                        continue;
                    }
                    List<Control> controls = new ArrayList<Control>();
                    collect(shell, controls);
                    Button target = null;
                    for (Control control : controls) {
                        if (control instanceof Button && s[1].equals(((Button) control).getText().replace("&", ""))) {
                            target = (Button) control;
                        }
                    }
                    if (target == null) {
                        continue;
                    }
                    // Typed values start at index 2 of the step, after the title and the button.
                    int field = 2;
                    for (Control control : controls) {
                        if (control instanceof Label) {
                            seen.get(step).add(((Label) control).getText());
                        } else if (control instanceof Text) {
                            if (field < s.length && (((Text) control).getStyle() & SWT.READ_ONLY) == 0) {
                                ((Text) control).setText(s[field++]);
                            }
                            seen.get(step).add(((Text) control).getText());
                        }
                    }
                    seen.get(step).add(shell.getText());
                    // The next step is scheduled before the button is pressed. Pressing may open a
                    // nested modal dialog whose loop does not return until it closes, and a timer
                    // queued first still runs inside that loop. tries is reset, so each step gets
                    // its own 30 seconds.
                    if (++step < steps.length) {
                        tries = 0;
                        display.timerExec(200, this);
                    }
                    target.notifyListeners(SWT.Selection, new Event());
                    return;
                }
                // Gives up after 150 tries on the current step; the lists of the remaining steps
                // stay empty.
                if (++tries < 150) {
                    display.timerExec(200, this);
                }
            }
        });
        return seen;
    }
}
