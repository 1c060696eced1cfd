package com.alibaba.itu.tala.ui.view.editor;

import com.alibaba.fastjson.JSON;
import com.alibaba.itu.tala.ReviewException;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.model.Severity;
import com.alibaba.itu.tala.model.Status;
import com.alibaba.itu.tala.model.Type;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * code review editor view: shows one review issue in editable fields
 */
public class ReviewEditorView extends ViewPart {
	public static final String VIEW_ID = "com.alibaba.itu.tala.ui.view.editor";

	/**
	 * instance
	 */
	private static ReviewEditorView theInstance;

	/**
	 * The issue shown in the fields; null while no issue is loaded.
	 */
	private ReviewIssue reviewIssue;

	private Label lblTarget;
	private Combo projectCombo;
	private Combo reviewerCombo;
	private Combo assignedToCombo;
	private Combo summaryCombo;
	private Combo typeCombo;
	private Combo severityCombo;
	private Combo statusCombo;
	private Text descriptionText;

	public ReviewEditorView() {
		super();
		// getInstance returns the most recently constructed view, or null before the first one
		// exists.
		theInstance = this;
	}

	public static ReviewEditorView getInstance() {
		return theInstance;
	}

	/**
	 * create the controls for this view.
	 */
	@Override
	public void createPartControl(Composite parent) {
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);

		lblTarget = new Label(parent, SWT.NONE);
		FormData fd_lblTarget = new FormData();
		fd_lblTarget.top = new FormAttachment(0, 5);
		fd_lblTarget.left = new FormAttachment(0, 5);
		fd_lblTarget.right = new FormAttachment(100, -5);
		lblTarget.setLayoutData(fd_lblTarget);

		// Left column: project, reviewer, assigned to, type. Right column: summary, severity,
		// status. The description fills the rest of the view.
		projectCombo = createCombo(parent, SWT.DROP_DOWN, "ReviewListView.listLabel.project", lblTarget, 0, 50);
		reviewerCombo = createCombo(parent, SWT.DROP_DOWN, "ReviewListView.listLabel.reviewer", projectCombo, 0, 50);
		assignedToCombo = createCombo(parent, SWT.DROP_DOWN, "ReviewListView.listLabel.assignedTo", reviewerCombo, 0, 50);
		typeCombo = createCombo(parent, SWT.READ_ONLY, "ReviewEditorView.label.type", assignedToCombo, 0, 50);
		summaryCombo = createCombo(parent, SWT.DROP_DOWN, "ReviewListView.listLabel.summary", lblTarget, 50, 100);
		severityCombo = createCombo(parent, SWT.READ_ONLY, "ReviewListView.listLabel.severity", summaryCombo, 50, 100);
		statusCombo = createCombo(parent, SWT.READ_ONLY, "ReviewListView.listLabel.status", severityCombo, 50, 100);

		Label lblDescription = new Label(parent, SWT.NONE);
		lblDescription.setText(ResourceI18n.get("ReviewEditorView.label.description"));
		FormData fd_lblDescription = new FormData();
		fd_lblDescription.top = new FormAttachment(typeCombo, 8);
		fd_lblDescription.left = new FormAttachment(0, 5);
		lblDescription.setLayoutData(fd_lblDescription);

		descriptionText = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		FormData fd_descriptionText = new FormData();
		fd_descriptionText.top = new FormAttachment(typeCombo, 5);
		fd_descriptionText.left = new FormAttachment(0, 100);
		fd_descriptionText.right = new FormAttachment(100, -5);
		fd_descriptionText.bottom = new FormAttachment(100, -5);
		descriptionText.setLayoutData(fd_descriptionText);

		// Types are stored with spaces for underscores; SuperReviewerHandler turns them back.
		for (Type type : Type.values()) {
			typeCombo.add(type.name().replace("_", " "));
		}
		for (Severity severity : Severity.values()) {
			severityCombo.add(severity.name());
		}
		for (Status status : Status.values()) {
			statusCombo.add(status.name());
		}

		IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
		manager.add(ReviewEditorViewAction.SAVE);
		manager.add(ReviewEditorViewAction.LOCATE);

		// Loads the project, reviewer and summary lists, and disables the fields until an issue
		// is loaded.
		refresh();
	}

	/**
	 * A label with a fixed width of 95 px and its combo to the right of it, below the control
	 * above, between left and right percent of the view width.
	 */
	private Combo createCombo(Composite parent, int style, String labelKey, Control above, int left, int right) {
		Combo combo = new Combo(parent, style);
		FormData fd_combo = new FormData();
		fd_combo.top = new FormAttachment(above, 5);
		fd_combo.left = new FormAttachment(left, 100);
		fd_combo.right = new FormAttachment(right, -5);
		combo.setLayoutData(fd_combo);

		Label label = new Label(parent, SWT.NONE);
		label.setText(ResourceI18n.get(labelKey));
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(combo, 0, SWT.CENTER);
		fd_label.left = new FormAttachment(left, 5);
		label.setLayoutData(fd_label);
		return combo;
	}

	/**
	 * reload the combo lists from the database and the preferences
	 */
	public void refresh() {
		// The view may already be closed when a preference page or the task view calls this.
		if (projectCombo == null || projectCombo.isDisposed()) {
			return;
		}
		ReviewPlugin.getDefault().checkDbUseable();
		if (ReviewIssueHandler.getInstance().isFailConnect()) {
			setContentDescription(ResourceI18n.get("DataSource.connect.failed"));
		} else {
			setContentDescription("");
			// The reviewer cache is dropped so that reviewers changed on the preference page show
			// up.
			ReviewerHandler.getInstance().cleanReviewer();
			String[] reviewers = ReviewerHandler.getInstance().getReviews();
			setItems(reviewerCombo, reviewers);
			setItems(assignedToCombo, reviewers);
			setItems(projectCombo, ReviewerHandler.getInstance().getProjects());
		}
		refreshSummaryCombo();
		handleCtrlEnable();
	}

	/**
	 * The summaries used before are the keys of the JSON object stored under summaryDefault.
	 */
	public void refreshSummaryCombo() {
		String summaryJson = (String) ReviewPlugin.getDefault().getDefaultInfo().get("summaryDefault");
		@SuppressWarnings("unchecked")
		TreeMap<String, Object> summaries = StringUtil.isEmpty(summaryJson) ? new TreeMap<String, Object>()
			: JSON.parseObject(summaryJson, TreeMap.class);
		setItems(summaryCombo, summaries.keySet().toArray(new String[summaries.size()]));
	}

	/**
	 * setItems empties the text of an editable combo, so the text is put back afterwards.
	 */
	private void setItems(Combo combo, String[] items) {
		String text = combo.getText();
		combo.setItems(items);
		combo.setText(text);
	}

	/**
	 * A read-only combo shows nothing when the value is not one of its items.
	 */
	private void select(Combo combo, String value) {
		int index = combo.indexOf(value == null ? "" : value);
		if (index >= 0) {
			combo.select(index);
		} else {
			combo.deselectAll();
		}
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the loaded issue updated from the fields, or null when no issue is loaded
	 */
	public ReviewIssue getReviewIssue() {
		if (reviewIssue == null) {
			return null;
		}
		reviewIssue.setProject(projectCombo.getText().trim());
		reviewIssue.setReviewer(reviewerCombo.getText().trim());
		reviewIssue.setAssignedTo(assignedToCombo.getText().trim());
		reviewIssue.setSummary(summaryCombo.getText().trim());
		reviewIssue.setType(typeCombo.getText());
		reviewIssue.setSeverity(severityCombo.getText());
		reviewIssue.setStatus(statusCombo.getText());
		reviewIssue.setDescription(descriptionText.getText());
		return reviewIssue;
	}

	/**
	 * load an issue into the fields
	 */
	public void setReviewIssue(ReviewIssue issue) {
		reviewIssue = issue;
		projectCombo.setText(nvl(issue.getProject()));
		reviewerCombo.setText(nvl(issue.getReviewer()));
		assignedToCombo.setText(nvl(issue.getAssignedTo()));
		summaryCombo.setText(nvl(issue.getSummary()));
		select(typeCombo, issue.getType());
		select(severityCombo, issue.getSeverity());
		select(statusCombo, issue.getStatus());
		descriptionText.setText(nvl(issue.getDescription()));
		// e.g. "/shop/src/Foo.java : 12"
		lblTarget.setText(ResourceI18n.get("ReviewEditorView.label.target", nvl(issue.getTargetFile()),
			String.valueOf(issue.getLineNumber())));
		handleCtrlEnable();
	}

	/**
	 * load a new issue, filled with the remembered defaults; its description is the selected text
	 */
	public void setEmptyReviewIssue(ReviewIssue issue) {
		Map<String, Object> defaultInfo = ReviewPlugin.getDefault().getDefaultInfo();
		String project = (String) defaultInfo.get("projectDefault");
		// For an issue from a compare editor, ReviewAdditionActionDelegate puts the project of the
		// svn branch into the combo before this call; that project is kept.
		if (issue.isOnlineMode() && !StringUtil.isEmpty(projectCombo.getText())) {
			project = projectCombo.getText();
		}
		issue.setProject(project);
		issue.setReviewer((String) defaultInfo.get("ReviewerDefault"));
		issue.setAssignedTo((String) defaultInfo.get("assignedToDefault"));
		issue.setGroupKey(ReviewPlugin.getDefault().getDefaultGroupKey());
		issue.setType(Type.unset.name());
		issue.setSeverity(Severity.normal.name());
		issue.setStatus(Status.open.name());
		setReviewIssue(issue);
	}

	/**
	 * unload the issue and empty the fields
	 */
	public void clearAllFields() {
		reviewIssue = null;
		projectCombo.setText("");
		reviewerCombo.setText("");
		assignedToCombo.setText("");
		summaryCombo.setText("");
		typeCombo.deselectAll();
		severityCombo.deselectAll();
		statusCombo.deselectAll();
		descriptionText.setText("");
		lblTarget.setText("");
		handleCtrlEnable();
	}

	/**
	 * The fields, SAVE and LOCATE are enabled only while an issue is loaded and the database can be
	 * reached.
	 */
	public void handleCtrlEnable() {
		boolean isEnabled = reviewIssue != null && !ReviewIssueHandler.getInstance().isFailConnect();
		projectCombo.setEnabled(isEnabled);
		reviewerCombo.setEnabled(isEnabled);
		assignedToCombo.setEnabled(isEnabled);
		summaryCombo.setEnabled(isEnabled);
		typeCombo.setEnabled(isEnabled);
		severityCombo.setEnabled(isEnabled);
		statusCombo.setEnabled(isEnabled);
		descriptionText.setEnabled(isEnabled);
		ReviewEditorViewAction.SAVE.setEnabled(isEnabled);
		ReviewEditorViewAction.LOCATE.setEnabled(isEnabled);
	}

	public Combo getProjectCombo() {
		return projectCombo;
	}

	@Override
	public void setFocus() {
		summaryCombo.setFocus();
	}

	/**
	 * bring the view to top and return it
	 */
	public static ReviewEditorView bringViewToTop() throws ReviewException {
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();

		IViewPart viewPart = page.findView(VIEW_ID);
		if (viewPart == null) {
			try {
				viewPart = page.showView(VIEW_ID);
			} catch (PartInitException e) {
				throw new ReviewException(e.getMessage());
			}
		} else if (!page.isPartVisible(viewPart)) {
			page.bringToTop(viewPart);
		}

		if (!(viewPart instanceof ReviewEditorView)) {
			throw new ReviewException("viewPart is not instance of ReviewEditorView");
		}
		return (ReviewEditorView) viewPart;
	}

	/**
	 * get the active view
	 */
	public static ReviewEditorView getActiveView() {
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		// Returns null when there is no active window or page, or when the view is not open.
		if (workbench.getActiveWorkbenchWindow() == null
				|| workbench.getActiveWorkbenchWindow().getActivePage() == null) {
			return null;
		}
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
		return (ReviewEditorView) page.findView(VIEW_ID);
	}
}
