/*
 * Defines the ten static JFace actions that ReviewListView places on its toolbar and context menu;
 * each run delegates to a static handler in this class. The static block gives every action its
 * localized label, tooltip and icon once, when the class is initialized. Most handlers find the
 * open list view with ReviewListView.getActiveView and take the first selected ReviewIssue from
 * its viewer. They act on it through the editor view, ReviewIssueHandler, ResourceHelper or the
 * view's page provider. Refresh, paging and a successful delete all end in the view's
 * handleGridRefresh, which also updates the actions' enabled state.
 */
package com.alibaba.itu.tala.ui.view.list;

import com.alibaba.itu.tala.ReviewException;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.marker.ReviewMarker;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.ui.view.history.HistoryListView;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * the actions of Review List View
 */
public class ReviewListViewAction {

	/**
	 * One logger shared by all handlers. Errors from opening the history view and ReviewException
	 * messages from the editor view go here, not to a dialog.
	 */
	private static TalaLogger log = TalaLogger.getLogger();

	/**
	 * svn log query action
	 */
	public static final Action HISTORY = new Action() {
		public void run() {
			handleHistoryAction();
		}
	};

	/**
	 * add code review action
	 */
	public static final Action ADD = new Action() {
		public void run() {
			handleReviewAddAction();
		}
	};

	/**
	 * edit code review action
	 */
	public static final Action EDIT = new Action() {
		// Loads the selected issue into the editor view, or clears the editor when nothing is
		// selected.
		public void run() {
			handleReviewEditAction();
		}
	};

	/**
	 * delete code review action
	 */
	public static final Action DELETE = new Action() {
		// Asks for confirmation before anything else, then deletes the first selected issue.
		public void run() {
			handleDeleteAction();
		}
	};

	/**
	 * refresh the content of Review Table action
	 */
	public static final Action REFRESH = new Action() {
		public void run() {
			// Calls clearSortCol before reloading. NEXT, PREVIOUS and delete reload without it,
			// and the page start is kept in every case.
			ReviewListView.getActiveView().clearSortCol();
			handleRefreshAction();
		}
	};
	
	/**
	 * go to the especial row
	 */
	public static final Action LOCATE = new Action() {
		public void run() {
			handleLocateAction();
		}
	};
	
	/**
	 * next page
	 */
	public static final Action NEXT = new Action() {
		public void run() {
			// Moves the shared page provider forward and reloads, keeping the search text and sort
			// column.
			handleNextPage();
		}
	};
	
	/**
	 * previous page
	 */
	public static final Action PREVIOUS = new Action() {
		public void run() {
			handlePreviousPage();
		}
	};

	/**
	 * export review issue to excel
	 */
	public static final Action EXPORT = new Action() {
		public void run() {
			// Exports through the view's handleExport, which uses the current search text and sort
			// column.
			handleExportAction();
		}
	};
	
	/**
	 * copy the target file url of the selected issue
	 */
	public static final Action GETURL = new Action() {
		public void run() {
			// Display.getCurrent only returns a display on the UI thread. A new Clipboard is
			// created on every run and disposed at its end; the copied text stays available.
			Clipboard cb = new Clipboard(Display.getCurrent());
			// When no issue is selected or the issue has no target URL, an error dialog appears
			// and nothing is copied; an empty URL string is still copied.
			ReviewIssue issue = ReviewListViewAction.getSelectedIssue();
			if(null != issue && null != issue.getTargetFileUrl()){
				String targetUrl = issue.getTargetFileUrl();
			    // The URL goes to the clipboard as one plain-text entry; the data and transfer
			    // arrays pair by index.
			    cb.setContents(new Object[] { targetUrl }, new Transfer[] { TextTransfer.getInstance() });
			    DialogManager.openInfoDialog(null, "ReviewListViewAction.copyUrl.success", null);
			}else{
				DialogManager.openErrorDialog(null, "ReviewListViewAction.copyUrl.error", null);
			}
			cb.dispose();
		}
	};
	
	static {
		// Runs once, when the class is initialized, so labels and tooltips are looked up only at
		// that time. The first access to any of the public action fields triggers it.
		String svnLabelKey = "ReviewListViewAction.label.svnlog";
		String svnToolTipKey = "ReviewListViewAction.toolTip.svnlog";
		HISTORY.setText(ResourceI18n.get(svnLabelKey));
		HISTORY.setToolTipText(ResourceI18n.get(svnToolTipKey));
		// Icons come from plugin-relative paths that ReviewPlugin.getImageDescriptor resolves.
		HISTORY.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/svnlog.gif"));

		String addLabelKey = "ReviewListViewAction.label.add";
		String addToolTipKey = "ReviewListViewAction.toolTip.add";
		ADD.setText(ResourceI18n.get(addLabelKey));
		ADD.setToolTipText(ResourceI18n.get(addToolTipKey));
		ADD.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/add.gif"));

		String editLabelKey = "ReviewListViewAction.label.edit";
		String editToolTipKey = "ReviewListViewAction.toolTip.edit";
		EDIT.setText(ResourceI18n.get(editLabelKey));
		EDIT.setToolTipText(ResourceI18n.get(editToolTipKey));
		EDIT.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/edit.gif"));

		String delLabelKey = "ReviewListViewAction.label.delete";
		String delToolTipKey = "ReviewListViewAction.toolTip.delete";
		DELETE.setText(ResourceI18n.get(delLabelKey));
		DELETE.setToolTipText(ResourceI18n.get(delToolTipKey));
		DELETE.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/delete.gif"));

		String refreshLabelKey = "ReviewListViewAction.label.refresh";
		String refreshToolTipKey = "ReviewListViewAction.toolTip.refresh";
		REFRESH.setText(ResourceI18n.get(refreshLabelKey));
		REFRESH.setToolTipText(ResourceI18n.get(refreshToolTipKey));
		REFRESH.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/refresh.gif"));
		
		String locateLabelKey = "ReviewListViewAction.label.locate";
		String locateToolTipKey = "ReviewListViewAction.toolTip.locate";
		LOCATE.setText(ResourceI18n.get(locateLabelKey));
		LOCATE.setToolTipText(ResourceI18n.get(locateToolTipKey));
		LOCATE.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/locate.gif"));
		
		
		String nextLabelKey = "ReviewListViewAction.label.next";
		String nextToolTipKey = "ReviewListViewAction.toolTip.next";
		NEXT.setText(ResourceI18n.get(nextLabelKey));
		NEXT.setToolTipText(ResourceI18n.get(nextToolTipKey));
		NEXT.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/next.gif"));
		
		
		String previousLabelKey = "ReviewListViewAction.label.previous";
		String previousToolTipKey = "ReviewListViewAction.toolTip.previous";
		PREVIOUS.setText(ResourceI18n.get(previousLabelKey));
		PREVIOUS.setToolTipText(ResourceI18n.get(previousToolTipKey));
		PREVIOUS.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/previous.gif"));
		
		
		String exportLabelKey = "ReviewListViewAction.label.export";
		String exportToolTipKey = "ReviewListViewAction.toolTip.export";
		EXPORT.setText(ResourceI18n.get(exportLabelKey));
		EXPORT.setToolTipText(ResourceI18n.get(exportToolTipKey));
		EXPORT.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/export_excel.gif"));
		
		GETURL.setText(ResourceI18n.get("ReviewListViewAction.label.copyUrl"));
		GETURL.setToolTipText(ResourceI18n.get("ReviewListViewAction.toolTip.copyUrl"));
		GETURL.setImageDescriptor(ReviewPlugin
				.getImageDescriptor("icons/copy.gif"));
	}

	/**
	 * handle the action - svn log
	 */
	private static void handleHistoryAction() {
		// Any exception from opening the history view is logged and not shown to the user.
		try {
			HistoryListView.bringViewToTop();
		} catch (Exception x) {
			log.error(x);
		}
	}

	/**
	 * handle the action - review add
	 */
	public static void handleReviewAddAction() {
		// When newReviewIssue yields null, an error dialog with the targetFile.empty key appears.
		// The method then returns before opening the editor or notifying listeners.
		ReviewIssue reviewModel = ReviewIssue.newReviewIssue();
		if (reviewModel == null) {
			DialogManager.openErrorDialog(null, "ReviewAddAction.targetFile.empty", null);
			return;
		}
		try {
			ReviewEditorView editorView = ReviewEditorView.bringViewToTop();
			editorView.handleCtrlEnable();
			// Reads the selection of the active editor. Text selected there becomes the new
			// issue's description; any other selection type leaves the description unset.
			ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorSite().getSelectionProvider().getSelection();
			String selectedText = "";
			if (selection instanceof ITextSelection){
				selectedText = ((ITextSelection) selection).getText();
				reviewModel.setDescription(selectedText);
			}
			
			// The issue is handed to the editor only after its description is filled in.
			editorView.setEmptyReviewIssue(reviewModel);
			editorView.setFocus();
			log.debug(reviewModel != null ? "review file:"
					+ reviewModel.getTargetFile() : "reviewModel is null.");
		} catch (ReviewException e) {
			log.debug(e.getMessage());
		}

		// notify listeners
		int type = 1;
		int kind = 32;
		ReviewPlugin.getDefault().notifyListeners(type, kind);
	}

	/**
	 * handle the action - review edit
	 */
	private static void handleReviewEditAction() {
		// Without an open list view, only a warning is logged and the editor is not touched.
		ReviewListView view = ReviewListView.getActiveView();
		if (null == view) {
			log.warning("Review list view is null.");
			return;
		}
		// config the editor to edit this selected one
		try {
			ReviewEditorView editorView = ReviewEditorView.bringViewToTop();
			TableViewer viewer = view.getViewer();
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();

			// Only the first selected element is used; with no selection, the editor's fields are
			// cleared instead.
			ReviewIssue editReviewIssue = (ReviewIssue) selection.getFirstElement();
			if(null != editReviewIssue){
				editorView.setReviewIssue(editReviewIssue);
			}else{
				editorView.clearAllFields();
			}
			
			// Control enablement is updated after the editor holds the new issue or has been
			// cleared.
			editorView.handleCtrlEnable();
		} catch (ReviewException e) {
			log.debug(e.getMessage());
		}
	}
	
	/**
	 * handle the action - locate
	 */
	private static void handleLocateAction() {
		ReviewListView view = ReviewListView.getActiveView();
		ISelection selection = view.getViewer().getSelection();
		// Returns silently when no row is selected or when the issue has no target file path.
		Object object = ((IStructuredSelection) selection).getFirstElement();
		if (object == null)
			return;
		ReviewIssue reviewModel = (ReviewIssue) object;

		String targetFile = reviewModel.getTargetFile();
		if (StringUtil.isEmpty(targetFile)) {
			return;
		}
		// The resolved file and the issue's stored line number go to ResourceHelper.goToLine.
		IFile targetIFile = getTargetFile(reviewModel);
		
		int lineNumber = reviewModel.getLineNumber();
		ResourceHelper.goToLine(targetIFile, lineNumber);
	}

	/**
	 * handle the action - review delete
	 */
	private static void handleDeleteAction() {
		// Confirmation comes first, so the dialog appears even when no row is selected; cancelling
		// returns without deleting.
		if (!MessageDialog.openConfirm(ReviewPlugin.getShell(),
				ResourceI18n.get("ReviewDialog.infoDialog.title"),
				ResourceI18n.get("ReviewListView.delete.confirm"))) {
			return;
		}
		ReviewListView view = ReviewListView.getActiveView();
		ISelection selection = view.getViewer().getSelection();
		Object object = ((IStructuredSelection) selection).getFirstElement();
		if (object == null)
			return;
		ReviewIssue reviewIssue = (ReviewIssue) object;

		log.debug("delete code review, id:" + reviewIssue.getReviewId());

		// Deletes through ReviewIssueHandler and branches on its boolean result. False shows an
		// error dialog and leaves the table and markers as they were.
		boolean result = ReviewIssueHandler.getInstance().removeReviewIssue(
				reviewIssue);
		if (!result) {
			MessageDialog.openError(ReviewPlugin.getShell(),
					ResourceI18n.get("ReviewDialog.errorDialog.title"),
					ResourceI18n.get("ReviewListView.delete.failed"));
		} else {
			// On success the grid reloads with the current page, search and sort. Then the issue's
			// markers are updated, and listeners get type 1, kind 64, the same type the add
			// handler sends with kind 32.
			view.handleGridRefresh();
			// update related markers
			ReviewMarker.updateMarker(reviewIssue);
			// notify the listeners
			int type = 1;
			int kind = 64;
			ReviewPlugin.getDefault().notifyListeners(type, kind);
		}
	}

	/**
	 * Reloads with the current search text, sort column and page start; getActiveView must return
	 * an open view here.
	 */
	public static void handleRefreshAction() {
		ReviewListView.getActiveView().handleGridRefresh();
	}
	
	public static void handleExportAction() {
		ReviewListView.getActiveView().handleExport();
	}
	
	public static void handleNextPage(){
		// The provider's page start changes first, so the reload that follows fetches the new
		// page.
		ReviewListView.getActiveView().getPageProvider().nextPage();
		handleRefreshAction();
	}
	
	public static void handlePreviousPage(){
		ReviewListView.getActiveView().getPageProvider().previousPage();
		handleRefreshAction();
	}
	
	/**
	 * Resolves the workspace file for an issue by trying the stored path first. If the path gives
	 * no file or a file that does not exist, the target URL is tried. A null URL result keeps the
	 * path result, which may be null or a file that does not exist. A null issue or an empty path
	 * yields null.
	 */
	public static IFile getTargetFile(ReviewIssue issue){
		if(null != issue && !StringUtil.isEmpty(issue.getTargetFile())){
			IFile targetIFile = ResourceHelper.getFileByPath(issue.getTargetFile());
			if (targetIFile == null || !targetIFile.exists()) {
				IFile targetIFileWithUrl = ResourceHelper.getFileByURL(issue.getTargetFileUrl());
				if(null != targetIFileWithUrl){
					targetIFile = targetIFileWithUrl;
				}
			}
			return targetIFile;
		}
		return null;
	}
	
	private static ReviewIssue getSelectedIssue(){
		// Used by GETURL. Returns null when the list view is not open or the viewer has no
		// selection, so the copy shows its error dialog.
		ReviewListView view = ReviewListView.getActiveView();
		// 初始状态下，是可以看到copy按钮的，直接按响应，需要处理一下控件空指针问题
		if(null != view && view.getViewer().getSelection() != null ){
			IStructuredSelection selection = (IStructuredSelection) view.getViewer().getSelection();
			return selection == null ? null : (ReviewIssue) selection.getFirstElement();
		}else{
			return null;
		}
		
	}
}
