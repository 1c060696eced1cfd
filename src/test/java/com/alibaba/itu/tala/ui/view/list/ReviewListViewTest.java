package com.alibaba.itu.tala.ui.view.list;

import static com.alibaba.itu.tala.TestSupport.DB;
import static com.alibaba.itu.tala.TestSupport.SVN;
import static com.alibaba.itu.tala.TestSupport.addIssue;
import static com.alibaba.itu.tala.TestSupport.answerDialog;
import static com.alibaba.itu.tala.TestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.marker.ReviewMarker;
import com.alibaba.itu.tala.ui.perspective.ReviewPerspective;
import com.alibaba.itu.tala.ui.preference.GeneralPreferencePage;
import com.alibaba.itu.tala.ui.view.ReviewExportSaveDialog;
import com.alibaba.itu.tala.util.ResourceI18n;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Review List view and its actions: paging, sorting, refresh, search, delete, locate and copy URL. */
public class ReviewListViewTest {
    private ReviewListView view;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDb();
        ReviewPerspective.showPerspective();
        view = (ReviewListView) page().showView(ReviewListView.VIEW_ID);
        view.getPageProvider().setPageStart(0);
        view.searchText.setText(view.DEFAULT_SEARCH_TEXT);
    }

    @After
    public void tearDown() {
        page().closeAllEditors(false);
    }

    @Test
    public void listPagesSortsAndRefreshes() {
        for (int i = 1; i <= 17; i++) {
            long id = addIssue("p", "/demo/src/Main.java", i, String.format("s%02d", i), "major", "open", "other", "alice");
            // default order (newest first) is neither the summary nor the id order: s12 is newest
            DB.exec("update tala_review_issue set gmt_modified=date_add('2024-01-01', interval ? minute) where review_id=?", (i * 7) % 17, id);
        }
        ReviewListViewAction.REFRESH.run();
        assertEquals(15, view.getTable().getItemCount());
        assertEquals("s12", summary(0));
        assertEquals(ResourceI18n.get("ReviewListView.reviewIssue.stat", "1/17"), view.getContentDescription());
        assertTrue(ReviewListViewAction.NEXT.isEnabled());
        assertFalse(ReviewListViewAction.PREVIOUS.isEnabled());

        ReviewListViewAction.NEXT.run();
        assertEquals(2, view.getTable().getItemCount());
        assertEquals(ResourceI18n.get("ReviewListView.reviewIssue.stat", "16/17"), view.getContentDescription());
        assertFalse(ReviewListViewAction.NEXT.isEnabled());
        assertTrue(ReviewListViewAction.PREVIOUS.isEnabled());
        // export from this page (its file dialog cancelled) leaves the list on this page
        view.exportSaveDialog = new ReviewExportSaveDialog(view.shell) {
            public String open() {
                return null;
            }
        };
        TestSupport.toolItem(view, ReviewListViewAction.EXPORT).notifyListeners(SWT.Selection, new Event());
        assertEquals(ResourceI18n.get("ReviewListView.reviewIssue.stat", "16/17"), view.getContentDescription());
        assertTrue(ReviewListViewAction.PREVIOUS.isEnabled());
        ReviewListViewAction.PREVIOUS.run();
        assertEquals(15, view.getTable().getItemCount());
        assertFalse(ReviewListViewAction.PREVIOUS.isEnabled());

        TableColumn summaryColumn = view.getTable().getColumn(2);
        assertEquals(ResourceI18n.get("ReviewListView.listLabel.summary"), summaryColumn.getText());
        summaryColumn.notifyListeners(SWT.Selection, new Event());
        assertEquals("s01", summary(0));
        assertEquals(SWT.UP, view.getTable().getSortDirection());
        summaryColumn.notifyListeners(SWT.Selection, new Event());
        assertEquals("s17", summary(0));
        assertEquals("s03", summary(14));

        // refresh: default order again, new issues shown
        addIssue("p", "/demo/src/Main.java", 1, "s18", "major", "open", "other", "alice");
        ReviewListViewAction.REFRESH.run();
        assertEquals("s18", summary(0));
        assertEquals(ResourceI18n.get("ReviewListView.reviewIssue.stat", "1/18"), view.getContentDescription());
    }

    @Test
    public void unreachableDatabaseDisablesTheView() {
        addIssue("p", "/demo/src/Main.java", 1, "one", "major", "open", "other", "alice");
        String port = TestSupport.prefs().getString(GeneralPreferencePage.DBSOURCE_PORT);
        try {
            TestSupport.prefs().setValue(GeneralPreferencePage.DBSOURCE_PORT, "1");
            view.refresh();
            assertEquals(ResourceI18n.get("DataSource.connect.failed"), view.getContentDescription());
            assertFalse(view.getTable().isEnabled());
            assertFalse(view.searchText.isEnabled());
            assertFalse(view.filterButton.isEnabled());
            assertFalse(ReviewListViewAction.REFRESH.isEnabled());
        } finally {
            TestSupport.prefs().setValue(GeneralPreferencePage.DBSOURCE_PORT, port);
            view.refresh();
        }
        // once the database is back (the preference pages call refresh), the view works again
        assertTrue(view.getTable().isEnabled());
        assertTrue(view.searchText.isEnabled());
        assertEquals(1, view.getTable().getItemCount());
        assertTrue("Refresh stays disabled", ReviewListViewAction.REFRESH.isEnabled());
        assertTrue("Add stays disabled", ReviewListViewAction.ADD.isEnabled());
        assertTrue("History stays disabled", ReviewListViewAction.HISTORY.isEnabled());
    }

    @Test
    public void searchBoxFiltersTheList() {
        for (int i = 1; i <= 16; i++) {
            addIssue("p", "/demo/src/Main.java", i, "s" + i, i <= 2 ? "critical" : "minor", "open", "other", "alice");
        }
        addIssue("shop", "/demo/src/Util.java", 1, "leak in pool", "minor", "open", "other", "alice");
        ReviewListViewAction.REFRESH.run();
        ReviewListViewAction.NEXT.run();

        view.searchText.setText("Severity:critical");
        view.filterButton.notifyListeners(SWT.Selection, new Event());
        assertEquals("a search starts at the first page", 2, view.getTable().getItemCount());
        assertEquals(ResourceI18n.get("ReviewListView.reviewIssue.stat", "1/2"), view.getContentDescription());

        view.searchText.setText("leak");
        Event enter = new Event();
        enter.keyCode = 13;
        view.searchText.notifyListeners(SWT.KeyDown, enter);
        assertEquals(1, view.getTable().getItemCount());
        assertEquals("leak in pool", summary(0));
    }

    @Test
    public void deleteAsksThenSoftDeletesAndUpdatesMarkers() throws Exception {
        TestSupport.project("demo");
        long keep = addIssue("p", "/demo/README.txt", 1, "keep", "major", "open", "other", "alice");
        long drop = addIssue("p", "/demo/README.txt", 2, "drop", "major", "open", "other", "alice");
        ReviewListViewAction.REFRESH.run();
        IFile file = ReviewListViewAction.getTargetFile(select(drop));
        ReviewMarker.updateMarkers(file);
        assertEquals(2, file.findMarkers(ReviewMarker.MARKER_TYPE, false, IResource.DEPTH_ZERO).length);

        List<String> seen = answerDialog("Cancel");
        ReviewListViewAction.DELETE.run();
        assertTrue(seen.contains(ResourceI18n.get("ReviewListView.delete.confirm")));
        assertEquals("0", isDeleted(drop));
        assertEquals(2, view.getTable().getItemCount());

        select(drop);
        answerDialog("OK");
        ReviewListViewAction.DELETE.run();
        assertEquals("1", isDeleted(drop));
        assertEquals("0", isDeleted(keep));
        assertEquals(1, view.getTable().getItemCount());
        assertEquals("keep", summary(0));
        assertEquals(1, file.findMarkers(ReviewMarker.MARKER_TYPE, false, IResource.DEPTH_ZERO).length);
    }

    @Test
    public void locateOpensTheLineAndGetUrlCopiesTheFileUrl() throws Exception {
        TestSupport.project("demo");
        long here = addIssue("p", "/demo/README.txt", 2, "here", "major", "open", "other", "alice");
        // a path that no longer exists is found through the issue's svn url (trunk/README.txt)
        long moved = addIssue("p", "/renamed/README.txt", 1, "moved", "major", "open", "other", "alice");
        ReviewListViewAction.REFRESH.run();

        select(here);
        ReviewListViewAction.LOCATE.run();
        ITextSelection line = selection("README.txt");
        assertEquals(1, line.getStartLine());
        assertEquals("world", line.getText());
        page().closeAllEditors(false);

        select(moved);
        ReviewListViewAction.LOCATE.run();
        assertEquals(0, selection("README.txt").getStartLine());

        select(here);
        List<String> seen = answerDialog("OK");
        ReviewListViewAction.GETURL.run();
        assertTrue(seen.toString(), seen.contains(ResourceI18n.get("ReviewListViewAction.copyUrl.success")));
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            assertEquals(SVN + "/trunk/README.txt", clipboard.getContents(TextTransfer.getInstance()));
        } finally {
            clipboard.dispose();
        }
    }

    private ReviewIssue select(long id) {
        for (int i = 0; i < view.getTable().getItemCount(); i++) {
            ReviewIssue issue = (ReviewIssue) view.getTable().getItem(i).getData();
            if (issue.getReviewId() == id) {
                view.getViewer().setSelection(new StructuredSelection(issue));
                return issue;
            }
        }
        throw new AssertionError("issue " + id + " not listed");
    }

    private String summary(int row) {
        return ((ReviewIssue) view.getTable().getItem(row).getData()).getSummary();
    }

    private static String isDeleted(long id) {
        return (String) DB.rows("select is_deleted from tala_review_issue where review_id=?", id).get(0).get("is_deleted");
    }

    private static ITextSelection selection(String fileName) {
        IEditorPart editor = page().getActiveEditor();
        assertNotNull(editor);
        assertEquals(fileName, editor.getEditorInput().getName());
        return (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
    }
}
