/*
 * Checks the SVN history view, revision compare and the SVN password prompt against a test
 * repository served at a local URL. It also checks the RepoHistoryService, RepoClientService and
 * FileTypeFilter rules behind them. Each test starts from an empty database, the demo, app and lib
 * workspace projects, and a history view whose project list has been reloaded. tearDown closes
 * editors, restores the branch checkbox and the author field, and clears custom projects. The view
 * is driven through its private widgets by reflection, and waits use TestSupport.spin, which polls
 * a condition up to a time limit.
 */
package com.alibaba.itu.tala.ui.view.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.model.ProjectInfo;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.repo.HistoryEntry;
import com.alibaba.itu.tala.repo.LogEntry;
import com.alibaba.itu.tala.repo.RepoClientService;
import com.alibaba.itu.tala.repo.RepoHistoryService;
import com.alibaba.itu.tala.repo.svn.SvnServiceImpl;
import com.alibaba.itu.tala.ui.action.ReviewAdditionActionDelegate;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.util.FileTypeFilter;
import com.alibaba.itu.tala.util.ResourceI18n;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SVN history, compare of revisions and the SVN login prompt, and the rules they rest on. */
public class HistoryTest {
    /**
     * Root URL of the demo repository; trunk and branches/feature-x lie below it.
     */
    private static final String DEMO = TestSupport.SVN;

    private HistoryListView view;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDb();
        for (String name : new String[] { "demo", "app", "lib" }) {
            TestSupport.project(name);
        }
        view = (HistoryListView) TestSupport.page().showView(HistoryListView.VIEW_ID);
        // Reloading fills the project combo with the workspace projects.
        press("btnPrjReload");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.page().closeAllEditors(false);
        ((Button) field(view, "chkByBranch")).setSelection(true);
        ((Text) field(view, "txtAuthor")).setText("");
        CustomProjectHandler.clear();
    }

    /** Sibling projects on a branch, author filter, one project, a custom SVN project; reload; clean. */
    @Test
    public void historyListsChangedFilesWithRevisionRanges() throws Exception {
        Combo combo = field(view, "comboProject");
        assertTrue(Arrays.asList(combo.getItems()).containsAll(Arrays.asList("demo", "app", "lib")));

        // release-1 was copied from /trunk@5: ranges start at 6
        assertEquals(Arrays.asList("app App.java 6:7 bob", "app README.txt 6:8 alice", "lib Lib.java 6:8 alice"),
                search("app", true, ""));
        // The result tip names the project and the row count, 3.
        assertEquals(ResourceI18n.get("HistoryListView.resultTips.message", "app", 3), view.getContentDescription());
        // The author filter keeps only bob's row. Unchecking By branch keeps only app's own files,
        // so lib's file drops out.
        assertEquals(Arrays.asList("app App.java 6:7 bob"), search("app", true, "bob"));
        assertEquals(Arrays.asList("app App.java 6:7 bob", "app README.txt 6:8 alice"), search("app", false, ""));

        HistoryListViewAction.CLEAN.run();
        assertEquals(0, view.getTable().getItemCount());

        // Queues the answers for the next dialog: OK with the trunk URL, which btnPrjInput adds as
        // the custom project [SVN]trunk.
        TestSupport.answerDialog("OK", DEMO + "/trunk");
        press("btnPrjInput");
        assertEquals("[SVN]trunk", combo.getText());
        List<String> custom = search("[SVN]trunk", true, "");

        press("btnPrjReload");
        // Reload drops the custom project from both the combo and CustomProjectHandler.
        assertEquals(-1, combo.indexOf("[SVN]trunk"));
        assertNull(CustomProjectHandler.getBranchByPrjName("[SVN]trunk"));
        // files only, no folders
        assertEquals(Arrays.asList("[SVN]trunk Main.java 2:5 bob", "[SVN]trunk README.txt 2:3 bob",
                "[SVN]trunk Util.java 2:2 alice", "[SVN]trunk design notes.txt 3:3 bob"), custom);
    }

    /**
     * Compare first and last revision; Add Review Issue from the compare editor (online mode); a one-revision file is
     * located with a tip.
     */
    @Test
    public void compareChangesOpensTheCompareEditor() throws Exception {
        search("demo", false, "");
        select("Main.java");
        HistoryListViewAction.COMPARE_CHANGES.run();
        // Waits up to 30 s for the active editor to become a compare editor.
        assertTrue(TestSupport.spin(() -> compareResult() != null, 30000));
        ICompareInput result = compareResult();
        // The left side holds the newer text and the right side the older.
        assertEquals("class Main { int x; }\n", text(result.getLeft()));
        assertEquals("class Main {}\n", text(result.getRight()));

        // Add Review Issue, with the compare editor active, makes an online-mode issue that points
        // to the file's repository URL.
        new ReviewAdditionActionDelegate().run(new Action() { });
        ReviewIssue issue = ReviewEditorView.getInstance().getReviewIssue();
        assertTrue(issue.isOnlineMode());
        assertEquals(DEMO + "/trunk/src/Main.java", issue.getTargetFileUrl());

        select("design notes.txt");
        // design notes.txt changed in one revision only (3:3), so compare shows a tip and opens
        // the file itself.
        List<String> seen = TestSupport.answerDialog("OK");
        HistoryListViewAction.COMPARE_CHANGES.run();
        assertTrue(seen.toString(), seen.contains(ResourceI18n.get("HistoryListView.dialog.newFile.tips")));
        assertEquals("design notes.txt", TestSupport.page().getActiveEditor().getEditorInput().getName());
    }

    /** The SVN server asks for a password; the prompt's answer is used, a cancel fails the call. */
    @Test
    public void svnLoginPromptSuppliesTheCredentials() throws Exception {
        final String url = "http://127.0.0.1:8089/svn-auth/demo/trunk";
        // Clearing the stored credentials before each attempt makes the server's challenge reach
        // the prompt.
        SvnServiceImpl.setRuntimeCredentialsStorage(null);
        List<String> seen = TestSupport.answerDialog("Cancel");
        // The cancelled prompt leaves no log; inBackground returns null whether history returns
        // null or throws.
        assertNull(inBackground(() -> new SvnServiceImpl().history(url, 0, -1)));
        assertTrue(seen.toString(), seen.contains(ResourceI18n.get("PasswordPromptDialog.title")));

        SvnServiceImpl.setRuntimeCredentialsStorage(null);
        seen = TestSupport.answerDialog("OK", "alice", "alicepw");
        List<LogEntry> log = inBackground(() -> new SvnServiceImpl().history(url, 0, -1));
        assertTrue(seen.toString(), seen.contains("alice"));
        assertNotNull(log);
        // The trunk log, with the same revisions as in historyAuthorFilter.
        assertEquals(Arrays.asList(1L, 2L, 3L, 5L), revisions(log));
    }

    /** The start revision is reset to just after the branch copy, also when the author filter skips the copy. */
    @Test
    public void historyRangesStartAfterTheBranchCopy() {
        ProjectInfo info = new ProjectInfo("[SVN]feature-x", DEMO + "/branches/feature-x", null);
        info.setCustomProject();
        RepoHistoryService service = new RepoHistoryService();
        // Filtered by bob, Util.java drops out, yet the other ranges still start where the
        // unfiltered ones do.
        assertEquals(Arrays.asList("Feature.java 5:6 bob", "Main.java 4:6 bob"), ranges(service.getHistoryList(info, "bob")));
        assertEquals(Arrays.asList("Feature.java 5:6 bob", "Main.java 4:6 bob", "Util.java 4:7 alice"),
                ranges(service.getHistoryList(info, "")));

        // r10 changed trunk/app and the folder beside it, trunk/app-web: only app's file is listed
        ProjectInfo app = new ProjectInfo("[SVN]app", "http://127.0.0.1:8089/svn/multi/trunk/app", null);
        app.setCustomProject();
        assertEquals(Arrays.asList("App.java 4:10 bob"), ranges(service.getHistoryList(app, "bob")));
    }

    @Test
    public void fileFilterLeavesOutBinaryAndSuffixlessFiles() {
        // filter returns true for the extensions to leave out: none, empty, or binary types in any
        // letter case. Source types such as java and XML are kept.
        assertTrue(FileTypeFilter.filter(null));
        assertTrue(FileTypeFilter.filter(""));
        assertTrue(FileTypeFilter.filter("png"));
        assertTrue(FileTypeFilter.filter("JAR"));
        assertFalse(FileTypeFilter.filter("java"));
        assertFalse(FileTypeFilter.filter("XML"));
    }

    @Test
    public void customProjectDialogChecksTheUrl() throws Exception {
        CustomProjectDialog dialog = new CustomProjectDialog(TestSupport.page().getWorkbenchWindow().getShell());
        // Opens without blocking, so the test can drive the dialog and then close it in finally.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            Text branch = field(dialog, "txtSvnBranch");
            Label message = field(dialog, "lblMessage");
            // okPressed validates first; each failure shows its message in lblMessage.
            dialog.okPressed();
            assertEquals(ResourceI18n.get("CustomProject.error.branchEmpty"), message.getText());
            branch.setText("abc");
            dialog.okPressed();
            assertEquals(ResourceI18n.get("CustomProject.error.branchInvalid"), message.getText());
            assertTrue(message.getVisible());
            branch.setText(DEMO + "/branches/feature-x/");
            // A valid branch URL hides the message and fills in the project name from the last
            // path segment, ignoring the trailing slash.
            assertFalse(message.getVisible());
            assertEquals("feature-x", ((Text) field(dialog, "txtProjectName")).getText());
            CustomProjectHandler.put("[SVN]feature-x", DEMO + "/trunk");
            dialog.okPressed();
            assertEquals(ResourceI18n.get("CustomProject.error.projectExists", "feature-x"), message.getText());
            // A name that already exists keeps the dialog open and leaves the existing mapping to
            // trunk unchanged.
            assertNotNull(dialog.getShell());
            assertEquals(DEMO + "/trunk", CustomProjectHandler.getBranchByPrjName("[SVN]feature-x"));
        } finally {
            dialog.close();
        }
    }

    @Test
    public void historyAuthorFilter() {
        RepoClientService service = RepoClientService.getInstance();
        ProjectInfo trunk = new ProjectInfo("demo", DEMO + "/trunk", null);
        assertEquals(Arrays.asList(1L, 2L, 3L, 5L), revisions(service.getHistoryList(trunk, "")));
        assertEquals(Arrays.asList(3L, 5L), revisions(service.getHistoryList(trunk, "bob")));
        // An author with no commits gives an empty list, while a missing path gives null.
        assertTrue(service.getHistoryList(trunk, "carol").isEmpty());
        assertNull(service.getHistoryList(new ProjectInfo("x", DEMO + "/missing", null), "bob"));
    }

    // --- helpers ---

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Reads a private field of the owner's own class, cast to whatever type the caller
        // expects.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Fires the button's Selection listeners directly, as a click would.
     */
    private void press(String button) throws Exception {
        ((Button) field(view, button)).notifyListeners(SWT.Selection, new Event());
    }

    /** Searches through the view's bar; the rows as sorted "project name start:end author". */
    private List<String> search(String project, boolean byBranch, String author) throws Exception {
        Combo combo = field(view, "comboProject");
        // Fails with the project name if the combo does not list it.
        assertTrue(project, combo.indexOf(project) >= 0);
        combo.select(combo.indexOf(project));
        ((Button) field(view, "chkByBranch")).setSelection(byBranch);
        ((Text) field(view, "txtAuthor")).setText(author);
        press("btnSearch");
        final String searching = ResourceI18n.get("HistoryListView.dialog.searching.tips");
        // The description shows the searching tip until the search ends; this waits up to 60 s for
        // it to change.
        assertTrue(TestSupport.spin(() -> !searching.equals(view.getContentDescription()), 60000));
        List<String> rows = new ArrayList<String>();
        for (TableItem item : view.getTable().getItems()) {
            // Joins columns 1, 2 and 4 of each row into the strings the assertions compare.
            rows.add(item.getText(1) + " " + item.getText(2) + " " + item.getText(4));
        }
        // Sorted so the result does not depend on the table's order.
        Collections.sort(rows);
        return rows;
    }

    private void select(String fileName) {
        for (TableItem item : view.getTable().getItems()) {
            HistoryEntry entry = (HistoryEntry) item.getData();
            // Selects, through the viewer, the first row whose entry has this file name, so the
            // actions see a structured selection.
            if (fileName.equals(entry.getFileName())) {
                view.getViewer().setSelection(new StructuredSelection(entry));
                return;
            }
        }
        fail("no row " + fileName);
    }

    private static ICompareInput compareResult() {
        IEditorPart editor = TestSupport.page().getActiveEditor();
        // Null until a compare editor is active, which lets spin poll on it.
        if (editor == null || !(editor.getEditorInput() instanceof CompareEditorInput)) {
            return null;
        }
        return (ICompareInput) ((CompareEditorInput) editor.getEditorInput()).getCompareResult();
    }

    private static String text(Object side) throws Exception {
        // Reads one compare side's whole stream as UTF-8 text.
        return new String(((IStreamContentAccessor) side).getContents().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<String> ranges(List<HistoryEntry> entries) {
        List<String> rows = new ArrayList<String>();
        for (HistoryEntry e : entries) {
            // Same format as search but without the project: name start:end author.
            rows.add(e.getFileName() + " " + e.getStartRevision() + ":" + e.getLastRevision() + " " + e.getChangedAuthor());
        }
        Collections.sort(rows);
        return rows;
    }

    private static List<Long> revisions(List<LogEntry> log) {
        List<Long> revisions = new ArrayList<Long>();
        for (LogEntry e : log) {
            revisions.add(e.getRevision());
        }
        return revisions;
    }

    /** Runs the call off the UI thread, as the view does, while the event loop answers the prompt. */
    private static <T> T inBackground(Callable<T> call) {
        // The atomics carry the result and the finished flag from the worker thread to the test
        // thread.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicBoolean done = new AtomicBoolean();
        new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // A failing call is printed and leaves the result null.
                e.printStackTrace();
            } finally {
                done.set(true);
            }
        }).start();
        // Spinning keeps the UI thread handling events, so the prompt the worker raises can be
        // answered; the test fails after 60 s.
        assertTrue(TestSupport.spin(done::get, 60000));
        return result.get();
    }
}
