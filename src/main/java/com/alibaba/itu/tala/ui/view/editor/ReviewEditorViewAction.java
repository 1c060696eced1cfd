/*
 * Holds the review editor's Save and Locate actions as shared static Action objects; static blocks
 * set their text, tooltip and icon from i18n keys. Save runs processSave, which chooses between
 * updating and inserting by the issue's review id. processSave stores the issue through
 * saveReviewIssue, then refreshes the project and summary combos and the review list view.
 * saveReviewIssue also refreshes markers for issues that are not online. For a new issue it caches
 * the reviewer, assignee, project and summary as defaults, and it may message the assignee. Locate
 * opens the issue's target file at its line.
 */
package com.alibaba.itu.tala.ui.view.editor;

import com.alibaba.fastjson.JSON;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.model.Reviewer;
import com.alibaba.itu.tala.ui.marker.ReviewMarker;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;
import com.alibaba.itu.tala.ui.view.list.ReviewListViewAction;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.SendMessage;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Combo;

public class ReviewEditorViewAction {
	/**
	 * Limit on remembered summaries, checked by cacheSummary before each insert.
	 */
	private static final int MAX_SUMMARY = 50;
	private static TalaLogger log = TalaLogger.getLogger();

	public final static Action SAVE = new Action() {
		@Override
		public void run() {
			log.debug("save was called.");
			// The boolean from processSave is not checked, so the listeners below are notified
			// even when nothing was saved.
			processSave();
			int type = 1;
			int kind = 4096;
			ReviewPlugin.getDefault().notifyListeners(type, kind);
		}
	};
	static {
		SAVE.setText(ResourceI18n.get("ReviewEditorViewAction.save.label"));
		SAVE.setToolTipText(ResourceI18n.get("ReviewEditorViewAction.save.toolTip"));
		SAVE.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/save.gif"));
	}

	/**
	 * Locate the target line in the target file
	 */
	public final static Action LOCATE = new Action() {
		@Override
		public void run() {
			handleLocateAction();
		}
	};
	static {
		// Locate reuses the list view's label and tooltip keys, so both places show the same text.
		String locateLabelKey = "ReviewListViewAction.label.locate";
		String locateToolTipKey = "ReviewListViewAction.toolTip.locate";
		LOCATE.setText(ResourceI18n.get(locateLabelKey));
		LOCATE.setToolTipText(ResourceI18n.get(locateToolTipKey));
		LOCATE.setImageDescriptor(ReviewPlugin.getImageDescriptor("icons/locate.gif"));
	}

	/**
	 * save the edited review issue and refresh the views
	 */
	private static boolean processSave() {
		// Save proceeds only when an editor view is active; the issue itself is then read from the
		// view instance.
		ReviewEditorView editorView = ReviewEditorView.getActiveView();
		if (editorView == null) {
			return false;
		}

		boolean isUpdated = false;
		ReviewIssue reviewModel = ReviewEditorView.getInstance().getReviewIssue();
		if (reviewModel == null) {
			return false;
		}

		// A positive review id marks an issue that is already stored, so it is updated; zero or a
		// negative id means a new issue to insert.
		if (reviewModel.getReviewId() > 0) {
			isUpdated = true;
		}

		if(!saveReviewIssue(isUpdated)) return false;

		Combo projectCombo = editorView.getProjectCombo();
		if (projectCombo != null) {
			// The project list is reloaded after saving so that a project entered for this issue
			// appears in the combo.
			projectCombo.setItems(ReviewerHandler.getInstance().getProjects());
		}

		//summaryCombo Refresh
		editorView.refreshSummaryCombo();
		
		//ReviewListView Refresh
		ReviewListView view = ReviewListView.bringViewToTop();
		log.debug("ReviewListView bringViewToTop");
		view.handleGridRefresh();
		log.debug("ReviewListView refresh");
		return true;
	}

	/**
	 * locate the target file in editor
	 */
	private static void handleLocateAction() {
		ReviewIssue reviewModel = ReviewEditorView.getActiveView().getReviewIssue();
		if (reviewModel == null)
			return;
		String targetFile = reviewModel.getTargetFile();
		if (StringUtil.isEmpty(targetFile)) {
			return;
		}
		// The file is resolved by the list view's helper, so both views find targets the same way;
		// the line number comes straight from the issue.
		IFile targetIFile = ReviewListViewAction.getTargetFile(reviewModel);
		int lineNumber = reviewModel.getLineNumber();
		ResourceHelper.goToLine(targetIFile, lineNumber);
	}

	public static boolean saveReviewIssue(boolean isUpdate) {
		ReviewEditorView editorView = ReviewEditorView.getInstance();
		if (editorView == null) {
			return false;
		}

		ReviewIssue review = editorView.getReviewIssue();
		if (review == null) {
			return false;
		}
		
		boolean result = false;
		if(isUpdate){
			result = ReviewIssueHandler.getInstance().updateReviewIssue(review);
			if(result){
				// Markers are touched only for issues that are not in online mode and have a
				// target file; an update refreshes just this issue's marker.
				if(!review.isOnlineMode()&&review.getTargetFile()!=null)
					ReviewMarker.updateMarker(review);
			}
		}else{
			result = ReviewIssueHandler.getInstance().addReviewIssue(review);
			if(result){
				if(!review.isOnlineMode()&&review.getTargetFile()!=null){
					// For a new issue, all markers of the file found by its path are rebuilt.
					IFile targetIFile = ResourceHelper.getFileByPath(review.getTargetFile());
					ReviewMarker.updateMarkers(targetIFile);
				}
			}
		}
		
		if(result){
			// Fields are cleared only after a successful save, so a failed save leaves the user's
			// input in place.
			editorView.clearAllFields();
			if(!isUpdate){
				cacheDefaultInfo(review.getReviewer(), review.getAssignedTo(),
					review.getProject(), review.getSummary());
				List<Reviewer> reviewer = ReviewerHandler.getInstance().getReviewer(review.getAssignedTo());
				// Only the first reviewer record matching the assignee is checked, and its
				// isNotify value must be exactly "1" for a message to go out.
				if (reviewer != null && !reviewer.isEmpty() && "1".equals(reviewer.get(0).getIsNotify())) {
					// The summary is passed through getSubStr with a length of 20 before it is
					// placed in the message.
					Object[] objs = {review.getAssignedTo(), review.getReviewer(),
						StringUtil.getSubStr(review.getSummary(), 20),
						review.getSeverity(), review.getType()};
					String message = ResourceI18n.get("ReviewEditorView.notify.message", objs);
					String[] AssignedTo = { reviewer.get(0).getAccountId() };
					SendMessage.sendWwMessage(AssignedTo, message);
				}
			}
		}
		return result;
	}

	private static void cacheDefaultInfo(String currentReviewer,
			String currentAssignedTo, String currentProject, String currentSummary) {
		// Returns early only when all four values are empty; the summary is checked through
		// StringUtil.isEmpty.
		if ((currentReviewer == null || "".equals(currentReviewer))
			&& (currentAssignedTo == null || "".equals(currentAssignedTo))
			&& (currentProject == null || "".equals(currentProject))
			&& StringUtil.isEmpty(currentSummary)) {
			return;
		}
		Map<String, Object> defaultInfo = ReviewPlugin.getDefault().getDefaultInfo();
		String defaultReviewer = (String) defaultInfo.get("ReviewerDefault");
		String defaultAssignedTo = (String) defaultInfo.get("assignedToDefault");
		String defaultProject = (String) defaultInfo.get("projectDefault");
		// Defaults are rewritten when reviewer, assignee or project differs from the stored value.
		// For example, the same reviewer and project with a new assignee still rewrites all three.
		if (!currentReviewer.equals(defaultReviewer)
			|| !currentAssignedTo.equals(defaultAssignedTo)
			|| !currentProject.equals(defaultProject)) {
			ReviewPlugin.getDefault().setDefaultInfo(currentReviewer, currentAssignedTo, currentProject);
		}
		String defaultSummary = (String) defaultInfo.get("summaryDefault");
		cacheSummary(currentSummary, defaultSummary);
	}

	private static void cacheSummary(String currentSummary, String defaultSummary) {
		// Summaries are kept as a JSON object whose keys are the summaries and whose values are
		// empty strings; the TreeMap keeps the keys sorted and merges duplicates.
		TreeMap<String, Object> summaries = StringUtil.isEmpty(defaultSummary) ? new TreeMap<String, Object>()
			: JSON.parseObject(defaultSummary, TreeMap.class);
		// With 51 entries, the key that sorts last is dropped and the new one is put, leaving 51.
		// With 50 entries nothing is dropped and the map grows to 51.
		if (summaries.size() > MAX_SUMMARY) {
			summaries.pollLastEntry();
		}
		summaries.put(currentSummary, "");
		// Stored under summaryDefault, the same key name that cacheDefaultInfo looks up in the map
		// from getDefaultInfo.
		ReviewPlugin.getDefault().getPreferenceStore().setValue("summaryDefault", JSON.toJSONString(summaries));
	}
}
