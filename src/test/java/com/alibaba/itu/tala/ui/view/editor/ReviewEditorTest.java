package com.alibaba.itu.tala.ui.view.editor;

import static com.alibaba.itu.tala.TestSupport.DB;
import static com.alibaba.itu.tala.TestSupport.SVN;
import static com.alibaba.itu.tala.TestSupport.addIssue;
import static com.alibaba.itu.tala.TestSupport.addReviewer;
import static com.alibaba.itu.tala.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.marker.ReviewMarker;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;
import com.alibaba.itu.tala.ui.view.list.ReviewListViewAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Add and edit issues in the Review Editor, review markers, the editor's project list. */
public class ReviewEditorTest {
    /**
     * Workspace path of the file the tests open and put issues on; it is the same file as the file
     * field below.
     */
    private static final String MAIN = "/demo/src/Main.java";
    /**
     * Preference keys reset before and after each test: the remembered reviewer, assignee and
     * project, and summaryDefault, a JSON object whose keys are the remembered summaries.
     */
    private static final String[] DEFAULTS = { "ReviewerDefault", "assignedToDefault", "projectDefault", "summaryDefault" };

    private IFile file;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDb();
        resetPrefs();
        file = TestSupport.project("demo").getFile("src/Main.java");
        // Removes only markers of exactly the review type (no subtypes) on the file itself, so
        // leftovers from other tests do not show up in markerLines.
        file.deleteMarkers(ReviewMarker.MARKER_TYPE, false, IResource.DEPTH_ZERO);
        // a fresh Review List (no search text, no sort column) on its first page
        IViewPart list = TestSupport.page().findView(ReviewListView.VIEW_ID);
        // Hiding the list first makes bringViewToTop build a new view instead of reusing the open
        // one.
        if (list != null) {
            TestSupport.page().hideView(list);
        }
        ReviewListView.bringViewToTop().getPageProvider().setPageStart(0);
    }

    @After
    public void tearDown() {
        // Closes without saving, so the text openMainSelecting put into Main.java's editor never
        // reaches the file.
        TestSupport.page().closeAllEditors(false);
        resetPrefs();
    }

    @Test
    public void addFromEditorActionSavesIssueMarkerListDefaultsAndNotice() throws Exception {
        // Only bob has notify "1", so the single notice expected below goes to bob.ww.
        addReviewer("alice", "alice.ww", "0");
        addReviewer("bob", "bob.ww", "1");
        // Code Review > Add Review Issue as the workbench builds it: disabled on a project, enabled again in an editor
        IViewPart explorer = TestSupport.page().showView(IPageLayout.ID_PROJECT_EXPLORER);
        ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(file.getProject()));
        assertFalse(addMenuItem().getEnabled());
        openMainSelecting("int x;");
        MenuItem add = addMenuItem();
        assertTrue(add.getEnabled());
        add.notifyListeners(SWT.Selection, new Event());

        ReviewEditorView view = ReviewEditorView.getInstance();
        ReviewIssue loaded = view.getReviewIssue();
        // The new issue takes the line and text of the editor selection and starts as open.
        assertEquals(Arrays.asList(MAIN, 2, "int x;", "open"),
                Arrays.asList(loaded.getTargetFile(), loaded.getLineNumber(), loaded.getDescription(), loaded.getStatus()));

        // A summary that varies between runs, so the remembered-summary and notice checks find
        // this run's issue.
        String summary = "npe " + System.currentTimeMillis() % 1000000;
        fill(view, "demo", "alice", "bob", summary);
        ReviewEditorViewAction.SAVE.run();

        List<Map<String, Object>> rows = DB.rows("select * from tala_review_issue");
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        // Fields not filled in take their defaults: an empty task id (no task rows exist here),
        // normal severity, unset type and is_deleted 0.
        assertEquals(Arrays.asList(MAIN, 2L, "int x;", summary, "alice", "bob", "demo", "", "open", "normal", "unset", "0"),
                Arrays.asList(row.get("target_file"), row.get("line_number"), row.get("description"), row.get("summary"),
                        row.get("reviewer"), row.get("assigned_to"), row.get("project"), row.get("task_id"),
                        row.get("status"), row.get("severity"), row.get("type"), row.get("is_deleted")));
        assertEquals(Arrays.asList(2), markerLines());
        IMarker marker = file.findMarkers(ReviewMarker.MARKER_TYPE, false, 0)[0];
        // The marker carries the row's review_id; -1 would mean the attribute is missing.
        assertEquals(((Long) row.get("review_id")).intValue(), marker.getAttribute(ReviewMarker.REVIEW_ID, -1));
        // The Review List now shows the new issue as its first row.
        ReviewIssue listed = (ReviewIssue) ((List<?>) ReviewListView.getActiveView().getViewer().getInput()).get(0);
        assertEquals(summary, listed.getSummary());
        // Saving clears the editor's issue, which is how saveNew tells that a save finished.
        assertNull(view.getReviewIssue());
        assertEquals(Arrays.asList("alice", "bob", "demo"), Arrays.asList(prefs().getString(DEFAULTS[0]),
                prefs().getString(DEFAULTS[1]), prefs().getString(DEFAULTS[2])));
        assertTrue(summaries().containsKey(summary));
        assertTrue(combo(view, "summaryCombo").indexOf(summary) >= 0);
        // The notice goes to bob's account id and names the reviewer and the summary; the match
        // ends at the space after the summary.
        assertTrue(TestSupport.standIn("messages").contains(
                "\"receiver\":\"bob.ww\",\"message\":\"Hello bob, alice assigned you a review issue: " + summary + " "));
    }

    @Test
    public void addFromListFillsEditorFromActiveFileLineSelectionAndDefaults() throws Exception {
        // Sets the remembered reviewer, assignee and project that a new issue takes.
        ReviewPlugin.getDefault().setDefaultInfo("alice", "bob", "demo");
        openMainSelecting("int y;");
        TestSupport.page().activate(ReviewListView.bringViewToTop());   // Add is pressed in the list
        ReviewListViewAction.ADD.run();

        ReviewEditorView view = ReviewEditorView.getInstance();
        ReviewIssue loaded = view.getReviewIssue();
        assertEquals(Arrays.asList(MAIN, 3, "int y;", "demo", "alice", "bob", "unset", "normal", "open"), Arrays.asList(
                loaded.getTargetFile(), loaded.getLineNumber(), loaded.getDescription(), loaded.getProject(),
                loaded.getReviewer(), loaded.getAssignedTo(), loaded.getType(), loaded.getSeverity(), loaded.getStatus()));
        assertTrue(ReviewEditorViewAction.SAVE.isEnabled());
    }

    @Test
    public void noticeOnlyToGroupAssigneeWithNotifyAndSummariesBounded() throws Exception {
        // carol's record from addReviewer has notify "0".
        addReviewer("carol", "carol.ww", "0");
        // the same name in another group, and a deleted record, both with notify "1"
        DB.exec("insert into tala_reviewer(reviewer_name,group_key,accountId,is_notify,is_deleted)"
                + " values('carol','g2','carol.g2','1','0'),('carol','g1','carol.old','1','1')");
        // Builds {"s00":"",...,"s50":""}: 51 remembered summaries before the two saves. The
        // substring drops the trailing comma before the closing brace is added.
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i <= 50; i++) {
            json.append(String.format("\"s%02d\":\"\",", i));
        }
        prefs().setValue("summaryDefault", json.substring(0, json.length() - 1) + "}");

        String tag = String.valueOf(System.currentTimeMillis() % 1000000);
        saveNew("demo", "carol", "c" + tag);
        saveNew("demo", "dave", "d" + tag);   // no reviewer record at all
        assertEquals(2, DB.rows("select review_id from tala_review_issue").size());
        String messages = TestSupport.standIn("messages");
        // Neither save sends a notice. carol's record for the issue has notify "0", the
        // other-group and deleted records do not count, and dave has no record.
        assertFalse(messages.contains("c" + tag) || messages.contains("d" + tag));

        // at most 51 remembered summaries: the alphabetically last ones give way
        TreeMap<String, Object> kept = summaries();
        // 51 old keys plus two new ones make 53. The sorted map keeps c..., d... and s00 to s48 (2
        // + 49 = 51), so s49 and s50 are dropped.
        assertEquals(51, kept.size());
        assertTrue(kept.containsKey("c" + tag) && kept.containsKey("d" + tag) && kept.containsKey("s48"));
        assertFalse(kept.containsKey("s49") || kept.containsKey("s50"));
    }

    @Test
    public void editFromListUpdatesTheRowAndClosingRemovesTheMarker() throws Exception {
        long id = addIssue("demo", MAIN, 1, "edit me", "major", "open", "unset", "alice");
        // An old modification time, so the query below can tell that the edit stored a new one.
        DB.exec("update tala_review_issue set gmt_modified='2000-01-01 00:00:00' where review_id=?", id);
        ReviewMarker.updateMarkers(file);
        assertEquals(Arrays.asList(1), markerLines());

        editSelected(id, "resolved");
        // Editing updates the row in place instead of adding one, and a resolved issue keeps its
        // marker.
        assertEquals(1, DB.rows("select * from tala_review_issue").size());
        String sql = "select status from tala_review_issue where gmt_modified > '2000-01-02'";
        assertEquals("resolved", DB.rows(sql).get(0).get("status"));
        assertEquals(Arrays.asList(1), markerLines());

        editSelected(id, "closed");
        assertEquals("closed", DB.rows("select status from tala_review_issue").get(0).get("status"));
        // A closed issue loses its marker.
        assertEquals(new ArrayList<Integer>(), markerLines());
    }

    @Test
    public void markersOnlyForLiveNotClosedIssuesOfTheGroupByPathOrUrl() throws Exception {
        addIssue("demo", MAIN, 1, "open", "critical", "open", "unset", "alice");
        addIssue("demo", MAIN, 3, "resolved", "minor", "resolved", "unset", "alice");
        addIssue("demo", MAIN, 5, "closed", "major", "closed", "unset", "alice");
        long deleted = addIssue("demo", MAIN, 7, "deleted", "major", "open", "unset", "alice");
        long other = addIssue("demo", MAIN, 9, "other group", "major", "open", "unset", "alice");
        addIssue("demo", "/moved/src/Main.java", 11, "same url", "normal", "open", "unset", "alice");
        addIssue("demo", "/demo/README.txt", 13, "other file", "major", "open", "unset", "alice");
        DB.exec("update tala_review_issue set is_deleted='1' where review_id=?", deleted);
        DB.exec("update tala_review_issue set group_key='g2' where review_id=?", other);
        file.createMarker(ReviewMarker.MARKER_TYPE).setAttribute(IMarker.LINE_NUMBER, 99);

        ReviewMarker.updateMarkers(file);
        // Running it twice must still leave one marker per issue, not duplicates.
        ReviewMarker.updateMarkers(file);
        assertEquals(Arrays.asList(1, 3, 11), markerLines());
        assertTrue(file.findMarkers(ReviewMarker.MARKER_TYPE, false, 0)[0].isSubtypeOf(IMarker.TEXT));   // plugin.xml
    }

    @Test
    public void projectListHasRecentThenTaskProjectsAndSavingStoresTheTaskId() throws Exception {
        // An older issue puts recent into the project list, ahead of the task projects.
        long recent = addIssue("recent", MAIN, 1, "r", "major", "open", "unset", "alice");
        DB.exec("update tala_review_issue set gmt_modified='2001-01-01 00:00:00' where review_id=?", recent);
        DB.exec("insert into tala_task(TASK_ID,PROJECT_NAME,TASK_STATUS,GMT_MODIFIED) values('42','shop',0,now()),"
                + "('43','x',0,now())");
        // task 42 reviews the trunk of the workspace project demo, task 43 a trunk that is not in the workspace
        DB.exec("insert into tala_svn(task_id,url) values('42',?),('43',?)", SVN + "/trunk",
                "http://127.0.0.1:8089/svn/other/trunk");

        String[] expected = { "recent", "shop(42)" };
        // Recent projects come first, then task projects as name(task id).
        assertArrayEquals(expected, ReviewerHandler.getInstance().getProjects());
        ReviewEditorView view = ReviewEditorView.bringViewToTop();
        // Reloads the editor's project combo from the database.
        view.refresh();
        assertArrayEquals(expected, view.getProjectCombo().getItems());

        saveNew("shop(42)", "alice", "task issue");
        // Choosing shop(42) stores 42 as the issue's task id.
        assertEquals("42", DB.rows("select task_id from tala_review_issue where project='shop(42)'").get(0).get("task_id"));
        // the saved project comes first now, and is not listed twice
        assertArrayEquals(new String[] { "shop(42)", "recent" }, view.getProjectCombo().getItems());
    }

    /** A new issue on line 1 of Main.java, filled in and saved. */
    private static void saveNew(String project, String assignedTo, String summary) throws Exception {
        ReviewEditorView view = ReviewEditorView.bringViewToTop();
        view.setEmptyReviewIssue(new ReviewIssue(MAIN, 1, "d"));
        fill(view, project, "alice", assignedTo, summary);
        ReviewEditorViewAction.SAVE.run();
        assertNull("saved", view.getReviewIssue());
    }

    private static void editSelected(long id, String status) throws Exception {
        ReviewListView list = ReviewListView.bringViewToTop();
        // Reloads the list so each row shows its current state, then selects the issue with the
        // given id. Without a match the selection stays as it was.
        list.handleGridRefresh();
        for (Object issue : (List<?>) list.getViewer().getInput()) {
            if (((ReviewIssue) issue).getReviewId() == id) {
                list.getViewer().setSelection(new StructuredSelection(issue));
            }
        }
        ReviewListViewAction.EDIT.run();
        ReviewEditorView view = ReviewEditorView.getInstance();
        // The editor is filled from the selected row before the status is changed.
        assertEquals("edit me", combo(view, "summaryCombo").getText());
        Combo statusCombo = combo(view, "statusCombo");
        statusCombo.select(statusCombo.indexOf(status));
        ReviewEditorViewAction.SAVE.run();
    }

    private static void fill(ReviewEditorView view, String project, String reviewer, String assignedTo, String summary)
            throws Exception {
        // Sets each combo's text rather than selecting an item from its list.
        view.getProjectCombo().setText(project);
        combo(view, "reviewerCombo").setText(reviewer);
        combo(view, "assignedToCombo").setText(assignedTo);
        combo(view, "summaryCombo").setText(summary);
    }

    /** The editor's private combos. */
    private static Combo combo(ReviewEditorView view, String name) throws Exception {
        // getDeclaredField finds only fields declared in ReviewEditorView itself.
        Field field = ReviewEditorView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Combo) field.get(view);
    }

    /** Main.java open in its editor with three lines (unsaved), the given text of it selected. */
    private ITextEditor openMainSelecting(String text) throws Exception {
        // Adapts the opened editor part to a text editor and replaces its document text without
        // saving.
        ITextEditor editor = Adapters.adapt(IDE.openEditor(TestSupport.page(), file, true), ITextEditor.class);
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        document.set("class Main {\n    int x;\n    int y;\n}\n");
        // Selects the first occurrence of the text by offset and length.
        editor.selectAndReveal(document.get().indexOf(text), text.length());
        return editor;
    }

    /** Code Review > Add Review Issue in the window's menu bar, after opening the menu as a user does. */
    private static MenuItem addMenuItem() {
        Menu menu = menuItem(TestSupport.page().getWorkbenchWindow().getShell().getMenuBar(), "Code Review").getMenu();
        // Sending Show runs the menu's show listeners, which update its items' enablement for the
        // current context.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem add = menuItem(menu, "Add Review Issue");
        menu.notifyListeners(SWT.Hide, new Event());
        return add;
    }

    private static MenuItem menuItem(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            // Ignores the & that marks a mnemonic.
            if (text.equals(item.getText().replace("&", ""))) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private List<Integer> markerLines() throws Exception {
        List<Integer> lines = new ArrayList<Integer>();
        // -1 stands for a marker without a line.
        for (IMarker marker : file.findMarkers(ReviewMarker.MARKER_TYPE, false, IResource.DEPTH_ZERO)) {
            lines.add(marker.getAttribute(IMarker.LINE_NUMBER, -1));
        }
        // Sorted so the comparisons do not depend on marker order.
        lines.sort(null);
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> summaries() {
        // Parsing into a TreeMap keeps the summaries in alphabetical order.
        return JSON.parseObject(prefs().getString("summaryDefault"), TreeMap.class);
    }

    private static void resetPrefs() {
        for (String key : DEFAULTS) {
            prefs().setToDefault(key);
        }
    }
}
