/*
 * Defines four shared JFace actions for the history list view: clean, locate, compare and compare
 * changes. Each is built once in the static initializer with a localized label, tooltip and icon,
 * and its run() calls a private handler. Every handler except clean reads the currently selected
 * HistoryEntry from the active HistoryListView. Both compare paths wrap the entry's full URL at
 * its last and start revisions in RemoteResource objects and pass them to CompareResourceManager;
 * a failure there opens an error dialog and is logged. Compare changes falls back to plain compare
 * for custom projects, and to locate plus an info dialog when the two revisions are equal.
 */
package com.alibaba.itu.tala.ui.view.history;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.compare.CompareResourceManager;
import com.alibaba.itu.tala.compare.IResource;
import com.alibaba.itu.tala.compare.RemoteResource;
import com.alibaba.itu.tala.repo.HistoryEntry;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.TalaLogger;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;

public class HistoryListViewAction {

    /** attributes */
    public static final Action CLEAN;
    public static final Action LOCATE;
    public static final Action COMPARE;
    public static final Action COMPARE_CHANGES;

    private static final TalaLogger log = TalaLogger.getLogger();

    static {
        // The actions are static, so one instance of each exists per loaded class and is reused
        // wherever it is added. Each block creates the action first and only then sets its text,
        // tooltip and icon on it.
        CLEAN = new Action() {
            public void run() {
            	handleCleanAction();
            }
        };

        final String cleanLabelKey = "HistoryListViewAction.label.clean";
        final String cleanToolTipKey = "HistoryListViewAction.toolTip.clean";
        CLEAN.setText(ResourceI18n.get(cleanLabelKey));
        CLEAN.setToolTipText(ResourceI18n.get(cleanToolTipKey));
        CLEAN.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/clean.gif"));

        LOCATE = new Action() {
            public void run() {
            	handleLocateAction();
            }
        };

        final String locateLabelKey = "ReviewListViewAction.label.locate";
        final String locateToolTipKey = "ReviewListViewAction.toolTip.locate";
        LOCATE.setText(ResourceI18n.get(locateLabelKey));
        LOCATE.setToolTipText(ResourceI18n.get(locateToolTipKey));
        LOCATE.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/locate.gif"));

        COMPARE = new Action() {
            public void run() {
            	handleCompareAction();
            }
        };

        final String compareLabelKey = "HistoryListViewAction.label.compare";
        final String compareToolTipKey = "HistoryListViewAction.toolTip.compare";
        COMPARE.setText(ResourceI18n.get(compareLabelKey));
        COMPARE.setToolTipText(ResourceI18n.get(compareToolTipKey));
        COMPARE.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/compare.gif"));

        COMPARE_CHANGES = new Action() {
            public void run() {
            	handleCompareChangesAction();
            }
        };

        final String compareChangesLabelKey = "HistoryListViewAction.label.compare.changes";
        final String compareChangesToolTipKey = "HistoryListViewAction.toolTip.compare.changes";
        COMPARE_CHANGES.setText(ResourceI18n.get(compareChangesLabelKey));
        COMPARE_CHANGES.setToolTipText(ResourceI18n.get(compareChangesToolTipKey));
        COMPARE_CHANGES.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/compare_changes.gif"));

    }

    /** action methods */
    
    private static void handleCleanAction(){
    	HistoryListView.getActiveView().cleanViewer();
    }

    private static void handleLocateAction() {
        HistoryEntry history = HistoryListView.getActiveView().getSelectedResource();
        // Locate opens the entry's workspace file at line 1. Nothing happens when no entry is
        // selected or the entry has no project path.
        if (history == null)
            return;
        final IFile targetIFile = getTargetFile(history);
        if (targetIFile != null)
            ResourceHelper.goToLine(targetIFile, 1);
    }

    /**
     * The left side is the last revision and the right side is the start revision of the same URL.
     * Any exception in the block, including one raised by an absent selection, ends in the compare
     * error dialog plus a log entry with its stack trace.
     */
    private static void handleCompareAction(){
        try {
            HistoryEntry history = HistoryListView.getActiveView().getSelectedResource();
            String targetUrl = history.getFullUrl();
            IResource left = new RemoteResource(targetUrl, history.getLastRevision());
            IResource right = new RemoteResource(targetUrl, history.getStartRevision());
            CompareResourceManager compare = new CompareResourceManager(left, right);
            compare.compare();
        } catch (Exception ex) {
            // The dialog gets no parent shell and an empty argument array, so the message comes
            // from the key alone.
            DialogManager.openErrorDialog(null, "HistoryListView.dialog.compareError", new Object[0]);
            log.error(ex.getMessage(), ex);
        }
    }

    private static void handleCompareChangesAction(){
        HistoryEntry history = HistoryListView.getActiveView().getSelectedResource();
        // Nothing happens when no entry is selected.
        if (history == null)
            return;

        // Custom projects skip the equal-revision check below and always go straight to the plain
        // two-revision compare.
        if (history.isCustomProject()) {
        	handleCompareAction();
        	return;
        }

        // When start and last revision match, there is nothing to diff. For example, an entry with
        // start 120 and last 120 is only located and explained, while one with start 118 and last
        // 120 is compared.
        if(justOnlyLocate())
            return;

        try {
        	IResource left = new RemoteResource(history.getFullUrl(), history.getLastRevision());
            IResource right = new RemoteResource(history.getFullUrl(), history.getStartRevision());
            CompareResourceManager compare = new CompareResourceManager(left, right);
            compare.compare();
        } catch (Exception e) {
            DialogManager.openErrorDialog(null, "HistoryListView.dialog.compareError", new Object[0]);
            log.error(e.getMessage(), e);
        }
    }

    /** help methods */

    private static boolean justOnlyLocate() {
        // Reads the selection again instead of taking it from the caller, so it tolerates a null
        // selection on its own.
        HistoryEntry history = HistoryListView.getActiveView().getSelectedResource();

        if (history != null && history.getStartRevision() == history.getLastRevision()) {
            handleLocateAction();
            DialogManager.openInfoDialog(null, "HistoryListView.dialog.newFile.tips", new Object[0]);
            return true;
        }

        return false;
    }

    /**
     * Returns null for a null or empty project path, which handleLocateAction treats as nothing to
     * open.
     */
    private static IFile getTargetFile(HistoryEntry history) {
        String targetFile = history.getPathOfProject();
        if (targetFile != null && !"".equals(targetFile))
            return ResourceHelper.getFileByPath(targetFile);
        return null;
    }

}
