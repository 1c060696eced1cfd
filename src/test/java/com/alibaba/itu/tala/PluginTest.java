/*
 * Opens the review perspective through its own static method and checks, on the active workbench
 * page, that this perspective is the active one. It then checks that each of the three view ids
 * opens a view of the matching class. It needs a live workbench with an active window, because it
 * reads that window's page.
 */
package com.alibaba.itu.tala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.itu.tala.ui.perspective.ReviewPerspective;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.ui.view.history.HistoryListView;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;

import org.eclipse.ui.IWorkbenchPage;
import org.junit.Test;

/** Eclipse loads the plug-in and the review perspective opens with its views. */
public class PluginTest {

    @Test
    public void reviewPerspectiveOpensWithItsViews() throws Exception {
        ReviewPerspective.showPerspective();
        IWorkbenchPage page = TestSupport.page();
        assertEquals(ReviewPerspective.ID, page.getPerspective().getId());
        assertTrue(page.showView(ReviewListView.VIEW_ID) instanceof ReviewListView);
        assertTrue(page.showView(ReviewEditorView.VIEW_ID) instanceof ReviewEditorView);
        assertTrue(page.showView(HistoryListView.VIEW_ID) instanceof HistoryListView);
    }
}
