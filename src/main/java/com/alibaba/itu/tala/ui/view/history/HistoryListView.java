/*
 * Shows a repository change-history table for one project, with a search bar above it to pick a
 * project, choose branch mode and filter by author. A search disables the bar, clears the table
 * and resolves the project on a background thread, either to a custom project or to one or more
 * open workspace projects whose repository URLs share a branch prefix. The thread then loads
 * history entries through RepoHistoryService. Results and error dialogs are posted back to the UI
 * thread, which fills the table, sets the title and re-enables the bar. Toolbar and context-menu
 * actions are enabled only while the table has rows.
 */
package com.alibaba.itu.tala.ui.view.history;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.model.ProjectInfo;
import com.alibaba.itu.tala.repo.HistoryEntry;
import com.alibaba.itu.tala.repo.RepoClientService;
import com.alibaba.itu.tala.repo.RepoHistoryService;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view part; the workbench creates it and then calls createPartControl, so every widget
 * field is null until that call has run.
 */
public class HistoryListView extends ViewPart {

	// current project's branch url prefix
	private String prjBranchUrl;

	/**
	 * List components
	 */
	protected Table table;
	protected TableViewer viewer;
	/**
	 * Set by each constructor call, so it holds the most recently constructed view even if that
	 * view has since been closed.
	 */
	private static HistoryListView theInstance;

	/**
	 * View id
	 */
	public static final String VIEW_ID = "com.alibaba.itu.tala.ui.view.history.list";

	// Top area
	private Combo comboProject;
	private Text txtAuthor;
	private Button btnSearch;
	private Button btnPrjReload;
	private Button btnPrjInput;
	private Button chkByBranch;

	/**
	 * Constructor
	 */
	public HistoryListView() {
		theInstance = this;
	}

	/**
	 * get instance
	 */
	public static HistoryListView getInstance() {
		return theInstance;
	}

	/**
	 * This method is called when this view is created. The method creates and
	 * setup all the components.
	 */
	public void createPartControl(Composite parent) {
		// UI layout.
		FormLayout layout = new FormLayout();
		// The parent uses a FormLayout, so every widget below is placed by FormAttachment offsets
		// rather than by the order it is created in.
		parent.setLayout(layout);
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.FULL_SELECTION);
		table = viewer.getTable();
		FormData tableData = new FormData();
		// The 39-pixel top offset leaves room for the search bar row and the separator, which are
		// attached between 5 and 10 pixels from the top.
		tableData.top = new FormAttachment(0, 39);
		tableData.left = new FormAttachment(0, 2);
		tableData.right = new FormAttachment(100, -2);
		tableData.bottom = new FormAttachment(100, 0);
		table.setLayoutData(tableData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		createColumns();
		viewer.setContentProvider(new HistoryContentProvider());
		viewer.setLabelProvider(new HistoryLabelProvider());

		Label lblProject = new Label(parent, SWT.NONE);
		String prjLabel = ResourceI18n.get("HistoryListView.barLabel.project");
		lblProject.setText(prjLabel);
		FormData fd_lblProject = new FormData();
		fd_lblProject.top = new FormAttachment(0, 10);
		fd_lblProject.left = new FormAttachment(0, 5);
		lblProject.setLayoutData(fd_lblProject);

		// Read-only, so the text can only be an item from the list; showRepoHistory reads that
		// text as the project name.
		comboProject = new Combo(parent, SWT.READ_ONLY);
		FormData fd_comboProject = new FormData();
		fd_comboProject.right = new FormAttachment(40);
		fd_comboProject.left = new FormAttachment(lblProject, 6);
		fd_comboProject.top = new FormAttachment(0, 7);
		comboProject.setLayoutData(fd_comboProject);
		// Combo items that reflect opening project in workspace.
		reloadProjectList();

		btnPrjReload = new Button(parent, SWT.NONE);
		String prjReloadTip = ResourceI18n
				.get("HistoryListView.barTips.reloadProjects");
		btnPrjReload.setToolTipText(prjReloadTip);
		FormData fd_btnPrjReload = new FormData();
		fd_btnPrjReload.left = new FormAttachment(comboProject, 1);
		fd_btnPrjReload.top = new FormAttachment(0, 6);
		btnPrjReload.setLayoutData(fd_btnPrjReload);
		btnPrjReload.setText("");
		btnPrjReload.setImage(ReviewPlugin.getImageDescriptor(
				"icons/refresh.gif").createImage());
		// createImage allocates an OS image that SWT does not free with the button, so it is
		// disposed when the button is.
		btnPrjReload.addDisposeListener(e -> btnPrjReload.getImage().dispose());

		btnPrjInput = new Button(parent, SWT.NONE);
		String prjInputTip = ResourceI18n
				.get("HistoryListView.barTips.customProject");
		btnPrjInput.setToolTipText(prjInputTip);
		FormData fd_btnPrjInput = new FormData();
		fd_btnPrjInput.left = new FormAttachment(btnPrjReload, 1);
		fd_btnPrjInput.top = new FormAttachment(0, 6);
		btnPrjInput.setLayoutData(fd_btnPrjInput);
		btnPrjInput.setText("");
		btnPrjInput.setImage(ReviewPlugin
				.getImageDescriptor("icons/edit.png").createImage());
		btnPrjInput.addDisposeListener(e -> btnPrjInput.getImage().dispose());

		chkByBranch = new Button(parent, SWT.CHECK);
		// Set by branch as default.
		chkByBranch.setSelection(true);
		String chkBranchTip = ResourceI18n
				.get("HistoryListView.barTips.byBranch");
		chkByBranch.setToolTipText(chkBranchTip);
		FormData fd_btnCheckButton = new FormData();
		fd_btnCheckButton.left = new FormAttachment(btnPrjInput, 12);
		fd_btnCheckButton.top = new FormAttachment(0, 8);
		chkByBranch.setLayoutData(fd_btnCheckButton);
		String chkBranchLabel = ResourceI18n
				.get("HistoryListView.barLabel.byBranch");
		chkByBranch.setText(chkBranchLabel);

		Label lblAuthor = new Label(parent, SWT.NONE);
		FormData fd_lblAuthor = new FormData();
		fd_lblAuthor.left = new FormAttachment(chkByBranch, 10);
		fd_lblAuthor.top = new FormAttachment(0, 10);
		lblAuthor.setLayoutData(fd_lblAuthor);
		String authorLabel = ResourceI18n
				.get("HistoryListView.barLabel.author");
		lblAuthor.setText(authorLabel);

		txtAuthor = new Text(parent, SWT.BORDER);
		FormData fd_txtAuthor = new FormData();
		fd_txtAuthor.left = new FormAttachment(lblAuthor, 6);
		// The author field ends at 88% of the width, and the search button fills the space from
		// there to 5 pixels before the right edge.
		fd_txtAuthor.right = new FormAttachment(88);
		fd_txtAuthor.top = new FormAttachment(0, 7);
		txtAuthor.setLayoutData(fd_txtAuthor);

		btnSearch = new Button(parent, SWT.NONE);
		FormData fd_btnFilter = new FormData();
		fd_btnFilter.right = new FormAttachment(100, -5);
		fd_btnFilter.left = new FormAttachment(txtAuthor, 10);
		fd_btnFilter.top = new FormAttachment(0, 5);
		btnSearch.setLayoutData(fd_btnFilter);
		String searchLabel = ResourceI18n
				.get("HistoryListView.barLabel.search");
		btnSearch.setText(searchLabel);
		btnSearch.setImage(ReviewPlugin
				.getImageDescriptor("icons/search.gif").createImage());
		btnSearch.addDisposeListener(e -> btnSearch.getImage().dispose());

		// horizontal separator
		Label label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		FormData fd_label = new FormData();
		// The separator sits 3 pixels under the project combo and spans the full width at a fixed
		// 2-pixel height.
		fd_label.top = new FormAttachment(comboProject, 3);
		fd_label.height = 2;
		fd_label.left = new FormAttachment(0, 2);
		fd_label.right = new FormAttachment(100, -2);
		label.setLayoutData(fd_label);

		// Listeners, actions and menus are wired after all widgets exist because they reference
		// the viewer and the search-bar fields.
		addListener();

		// create toolbar actions
		createActions();

		// add context menu
		hookMenus();

	}

	/**
	 * Bring view to top
	 * 
	 */
	public static HistoryListView bringViewToTop() {
		// Assumes an active workbench window; unlike getActiveView, there is no null check here.
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
				.getActivePage();

		IViewPart viewPart = page
				.findView(VIEW_ID);
		// A view that is not open is created with showView, and an open but hidden one is brought
		// to the front.
		if (viewPart == null) {
			try {
				viewPart = page
						.showView(VIEW_ID);
			} catch (PartInitException e) {
				// A view that cannot be initialised is reported as an unchecked
				// IllegalStateException that carries only the message.
				throw new IllegalStateException(e.getMessage());
			}
		}
		// bring to top
		else if (!page.isPartVisible(viewPart)) {
			page.bringToTop(viewPart);
		}

		// The view found under VIEW_ID could be some other class, which is checked before the
		// cast.
		if (!(viewPart instanceof HistoryListView)) {
			throw new IllegalStateException(
					"viewPart is not instance of HistoryListView");
		}
		return (HistoryListView) viewPart;
	}

	/**
	 * get active view
	 */
	public static HistoryListView getActiveView() {
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		// Returns null when there is no active window or page, for example during startup or
		// shutdown.
		if (workbench.getActiveWorkbenchWindow() == null) {
			return null;
		}
		if (workbench.getActiveWorkbenchWindow().getActivePage() == null) {
			return null;
		}
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
				.getActivePage();
		IViewPart viewPart = page
				.findView(VIEW_ID);
		// findView returns null when the view is not open, so callers must expect null.
		return (HistoryListView) viewPart;
	}

	/**
	 * Get the first selected entry of the active view.
	 */
	public HistoryEntry getSelectedResource() {
		// Reads the selection from the active view found through the workbench, not from this
		// instance; the viewer is single-selection, so the first element is the only one.
		HistoryListView view = HistoryListView.getActiveView();
		ISelection selection = view.getViewer().getSelection();
		return (HistoryEntry) ((IStructuredSelection) selection)
				.getFirstElement();
	}

	/**
	 * Set view title.
	 * 
	 * @param title
	 */
	public void setViewTitle(String title) {
		// A null title is mapped to an empty string before it reaches setContentDescription.
		if (title == null) {
			title = "";
		}
		setContentDescription(title);
	}

	/**
	 * Clean viewer
	 */
	public void cleanViewer() {
		// Setting an empty list as input clears all rows, so the following hookToolbarStatus sees
		// zero rows and disables the actions.
		viewer.setInput(new ArrayList<HistoryEntry>());
		viewer.refresh();
		setViewTitle("");
		hookToolbarStatus();
	}

	/**
	 * Create columns for table.
	 */
	protected void createColumns() {
		TableLayout tLayout = new TableLayout();
		table.setLayout(tLayout);
		// ColumnWeightData takes a weight and a minimum pixel width, and each value must be added
		// in the same order as its TableColumn.
		tLayout.addColumnData(new ColumnWeightData(25, 25));
		String idLabel = ResourceI18n.get("HistoryListView.listLable.id");
		new TableColumn(table, SWT.NONE).setText(idLabel);
		tLayout.addColumnData(new ColumnWeightData(70, 70));
		String prjLabel = ResourceI18n
				.get("HistoryListView.listLable.project");
		new TableColumn(table, SWT.NONE).setText(prjLabel);
		// Weight 0 and minimum width 0 mean the changed-file-name column starts with no visible
		// width.
		tLayout.addColumnData(new ColumnWeightData(0, 0));
		String filenameLabel = ResourceI18n
				.get("HistoryListView.listLable.changedFileName");
		new TableColumn(table, SWT.NONE).setText(filenameLabel);
		tLayout.addColumnData(new ColumnWeightData(270, 270));
		String fileLabel = ResourceI18n
				.get("HistoryListView.listLable.changedFile");
		new TableColumn(table, SWT.NONE).setText(fileLabel);
		tLayout.addColumnData(new ColumnWeightData(80, 80));
		String authorLabel = ResourceI18n
				.get("HistoryListView.listLable.changedAuthor");
		new TableColumn(table, SWT.NONE).setText(authorLabel);
		tLayout.addColumnData(new ColumnWeightData(80, 80));
		String dateLabel = ResourceI18n
				.get("HistoryListView.listLable.changedDate");
		new TableColumn(table, SWT.NONE).setText(dateLabel);
	}

	/**
	 * Add all listener here.
	 */
	private void addListener() {
		// Double Click Listener for table
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click on a row runs the compare-changes action.
				HistoryListViewAction.COMPARE_CHANGES.run();
			}
		});

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {

			}
		});

		// key listener for search textbox
		txtAuthor.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent ke) {
				// Enter key
				if (ke.keyCode == SWT.CR) {
					// Enter in the author field starts the same search as the search button.
					showRepoHistory();
				}
			}

			public void keyReleased(KeyEvent ke) {

			}
		});

		// listener for button search
		btnSearch.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showRepoHistory();
			}
		});

		// listener for button reload
		btnPrjReload.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				reloadProjectList();
			}
		});

		// listener for button project input
		btnPrjInput.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The custom project dialog only opens here; any project it adds reaches the combo
				// through addProject.
				CustomProjectDialog dialog = new CustomProjectDialog(
						ReviewPlugin.getShell());
				dialog.open();
			}
		});

	}

	/**
	 * Show repo history based on search condition.
	 */
	private void showRepoHistory() {
		// The whole search bar and the table are disabled while a search runs, and re-enabled by
		// fillHistoryToView or by the error path in hookGetHistoryErrorDialog.
		hookViewStatus(false);
		cleanViewer();
		// the filter criteria
		final String author = txtAuthor.getText().trim();
		String filteringKey = "HistoryListView.dialog.searching.tips";
		setViewTitle(ResourceI18n.get(filteringKey));
		final String projectName = comboProject.getText();
		// With no project selected, the error is reported and no background thread is started.
		if (StringUtil.isEmpty(projectName)) {
			String messageKey = "HistoryListView.dialog.project.noSelect";
			hookGetHistoryErrorDialog(messageKey);
			return;
		}

		boolean isByBranchUrl = chkByBranch.getSelection();
		// Custom projects are always searched by their own URL, whatever the branch checkbox
		// shows.
		if (CustomProjectHandler.isCustomProject(projectName)) {
			isByBranchUrl = false;
		}
		// A final copy is needed because the anonymous thread below captures it.
		final boolean byBranchUrl = isByBranchUrl;
		// Repository queries run off the UI thread so the view stays responsive; all widget values
		// are read above, before the thread starts.
		new Thread() {
			@Override
			public void run() {
				// Project list might be multiple when by branch selected.
				List<ProjectInfo> projectList = getBranchWithProject(
						projectName, byBranchUrl);
				// The label provider's row counter is reset before a new list is shown, so row
				// numbering restarts for each search.
				HistoryLabelProvider.resetRowIndex();
				RepoHistoryService historyService = new RepoHistoryService();
				List<HistoryEntry> changedFileList = historyService
						.getHistoryList(projectList, author);
				fillHistoryToView(changedFileList, projectName);
			}
		}.start();

	}

	/**
	 * get prj url by prjName and validate it.
	 * 
	 * @param projectName
	 * @param byBranchUrl
	 * @return project list, or null if the project is not usable
	 */
	private List<ProjectInfo> getBranchWithProject(String projectName,
			boolean byBranchUrl) {
		// A name registered with CustomProjectHandler is looked up first, so a custom project
		// takes priority over a workspace project of the same name.
		String customPrjBranch = CustomProjectHandler
				.getBranchByPrjName(projectName);
		if (customPrjBranch != null) {
			// Using custom project
			ProjectInfo info = new ProjectInfo(projectName, customPrjBranch,
					null);
			info.setCustomProject();
			List<ProjectInfo> projectList = new ArrayList<ProjectInfo>();
			projectList.add(info);
			return projectList;
		} else {
			// Using workspace project
			IProject targetProject = ResourceHelper
					.getProject(projectName);
			// Check if targetProject still exist
			if (targetProject != null && targetProject.isOpen()) {
				// Error cases return null after posting a dialog; hookGetHistoryErrorDialog uses
				// asyncExec, so calling it from the worker thread is allowed.
				List<ProjectInfo> projectList = getTargetProjects(
						targetProject, byBranchUrl);
				if (projectList != null && !projectList.isEmpty()) {
					return projectList;
				} else {
					String messageKey = "HistoryListView.dialog.repoinfo.empty";
					hookGetHistoryErrorDialog(messageKey, projectName);
					return null;
				}
			} else {
				String messageKey = "HistoryListView.dialog.project.unusable";
				hookGetHistoryErrorDialog(messageKey, projectName);
				return null;
			}
		}
	}

	/**
	 * Fill data into table and refresh.
	 * 
	 * @param changedList
	 * @param projectName
	 */
	private void fillHistoryToView(final List<HistoryEntry> changedList,
			final String projectName) {

		// SWT widgets may only be touched on the UI thread, so the table update is queued there
		// with asyncExec.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				// When the list is null the runnable returns at once and leaves the table, title
				// and controls as they were.
				if (changedList == null) {
					return;
				}
				// setInput() to refresh
				viewer.setInput(changedList);
				viewer.refresh();
				// The first row is selected so actions that read the selection have a target; on
				// an empty table this selects nothing.
				viewer.getTable().select(0);
				hookViewStatus(true);
				// title
				int files = getTable().getItemCount();
				// The title shows the project name and row count, for example 12 rows of projA, or
				// an empty-result message when there are no rows.
				if (files > 0) {
					String messageKey = "HistoryListView.resultTips.message";
					setViewTitle(ResourceI18n.get(messageKey, projectName,
							files));
				} else {
					String messageKey = "HistoryListView.resultTips.empty";
					setViewTitle(ResourceI18n.get(messageKey));
				}
			}
		});
	}

	/**
	 * Give tips with parameters.
	 * 
	 * @param messageKey
	 * @param args
	 */
	private void hookGetHistoryErrorDialog(final String messageKey,
			final Object... args) {
		// Runs on the UI thread: it clears the searching title, re-enables the bar and then opens
		// the error dialog with the message key and its arguments.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				setViewTitle("");
				hookViewStatus(true);
				DialogManager.openErrorDialog(null, messageKey, args);
			}
		});
	}

	/**
	 * Construct project info.
	 * 
	 * @param targetProject
	 * @param byBranchUrl
	 * @return project list, or null if no repository info is found
	 */
	private List<ProjectInfo> getTargetProjects(IProject targetProject,
			boolean byBranchUrl) {
		String projectPath = ResourceHelper.getAbsolutePath(targetProject);
		HistoryEntry verInfo = RepoClientService.getInstance()
				.getResourceInfo(projectPath);
		// A null result from the repository client means the path has no repository info, which
		// getBranchWithProject reports as an empty-repository error.
		if (verInfo == null) {
			return null;
		}
		String targetUrl = verInfo.getFullUrl();

		ProjectInfo projectInfo = new ProjectInfo(targetProject.getName(),
				targetUrl, projectPath);
		List<ProjectInfo> projectList = new ArrayList<ProjectInfo>();

		if (byBranchUrl) {
			// The branch prefix is the target URL with its last segment removed:
			// repo/branches/b1/projA gives repo/branches/b1, and a URL without a slash is left
			// whole.
			prjBranchUrl = projectInfo.getTargetUrl();
			// Get project branch url
			if (prjBranchUrl.lastIndexOf('/') != -1) {
				prjBranchUrl = prjBranchUrl.substring(0, prjBranchUrl
						.lastIndexOf('/'));
			}
			// parent dir of the project
			String projectParentDir = projectPath.replaceAll("\\\\", "/");
			projectParentDir = projectPath.substring(0, projectParentDir
					.lastIndexOf("/"));
			List<IProject> openProjects = ResourceHelper
					.getOpenedProjects();
			for (IProject prj : openProjects) {
				if (!prj.isOpen())
					continue;
				String absPath = ResourceHelper.getAbsolutePath(prj);
				// 1.same parent dir
				if (!isBrotherDir(projectParentDir, absPath)) {
					continue;
				}
				// 2.same prefix url
				HistoryEntry prjVerInfo = RepoClientService.getInstance()
						.getResourceInfo(absPath);
				if (prjVerInfo == null || prjVerInfo.getFullUrl() == null) {
					continue;
				}
				// A project is kept only when its URL starts with the branch prefix plus a slash,
				// which includes the selected project itself and any sibling checked out from the
				// same branch.
				targetUrl = prjVerInfo.getFullUrl();

				ProjectInfo info = new ProjectInfo(prj.getName(), targetUrl,
						absPath);
				if (info == null) {
					continue;
				}
				else if (targetUrl.indexOf(prjBranchUrl + "/") == 0) {
					projectList.add(info);
				}
			}
			// When the selected project is the only match, the stored prefix is set back to its
			// full target URL.
			if (projectList.size() == 1) {
				prjBranchUrl = projectInfo.getTargetUrl();
			}
			return projectList;
		} else {
			projectList.add(projectInfo);
			return projectList;
		}

	}

	/**
	 * hook View Status
	 * 
	 * @param status
	 */
	private void hookViewStatus(boolean status) {
		// Toggles every search-bar control and the table together; the toolbar actions follow the
		// row count rather than this flag.
		comboProject.setEnabled(status);
		chkByBranch.setEnabled(status);
		btnPrjReload.setEnabled(status);
		btnPrjInput.setEnabled(status);
		txtAuthor.setEnabled(status);
		btnSearch.setEnabled(status);
		viewer.getTable().setEnabled(status);
		hookToolbarStatus();
	}

	/**
	 * is brother's dir
	 * 
	 * @param parentDir
	 * @param dir
	 * @return boolean
	 */
	private boolean isBrotherDir(String parentDir, String dir) {
		if (StringUtil.isEmpty(parentDir) || StringUtil.isEmpty(dir)) {
			return false;
		}

		// True when dir starts with parentDir; empty or null inputs are rejected first.
		if (dir.indexOf(parentDir) == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Fill data into combo.
	 */
	private void reloadProjectList() {
		List<IProject> prjList = ResourceHelper.getOpenedProjects();
		List<String> prjNames = new ArrayList<String>();
		for (IProject prj : prjList) {
			prjNames.add(prj.getName());
		}
		// Reloading also clears CustomProjectHandler, so custom projects added earlier are dropped
		// together with the old combo items.
		comboProject.removeAll();
		CustomProjectHandler.clear();
		comboProject.setItems(prjNames.toArray(new String[prjNames.size()]));

	}

	/**
	 * Add and select this project.
	 * 
	 * @param prjName
	 */
	public void addProject(String prjName) {
		// The new name goes at the end of the list and is selected, so the next search uses it.
		comboProject.add(prjName);
		comboProject.select(comboProject.getItemCount() - 1);
	}

	/**
	 * Fill the toolbar and update its status.
	 */
	private void createActions() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());

		hookToolbarStatus();
	}

	/**
	 * Add toolbar items
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		// The same three actions and separators appear in both the toolbar and the context menu.
		manager.add(HistoryListViewAction.CLEAN);
		// Both separators use the group name "Additions", which is the standard group where other
		// plugins can add contributions.
		manager.add(new Separator("Additions"));
		manager.add(HistoryListViewAction.LOCATE);
		manager.add(new Separator("Additions"));
		manager.add(HistoryListViewAction.COMPARE_CHANGES);
	}

	/**
	 * Call this method to add context menu to this view.
	 */
	protected void hookMenus() {
		MenuManager menuManager = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and rebuilt by fillContextMenu, so items are
		// never duplicated.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		// The menu is attached to the table control and registered with the site under the viewer,
		// so plugin contributions can target this view.
		Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Make the menu available for extension.
		getSite().registerContextMenu(menuManager, viewer);
	}

	/**
	 * Add items to the menu
	 * 
	 * @param manager
	 * 
	 */
	protected void fillContextMenu(IMenuManager manager) {
		manager.add(HistoryListViewAction.CLEAN);
		manager.add(new Separator("Additions"));
		manager.add(HistoryListViewAction.LOCATE);
		manager.add(new Separator("Additions"));
		manager.add(HistoryListViewAction.COMPARE_CHANGES);
	}

	/**
	 * hook toolbar button enable
	 * 
	 * 
	 */
	private void hookToolbarStatus() {
		boolean isEnabled = true;
		// All four actions are enabled only when the table has at least one row; COMPARE is
		// switched here too, although it is not added to the toolbar or the menu in this view.
		int rowTotal = viewer.getTable().getItems().length;
		if (rowTotal <= 0) {
			isEnabled = false;
		}
		HistoryListViewAction.LOCATE.setEnabled(isEnabled);
		HistoryListViewAction.CLEAN.setEnabled(isEnabled);
		HistoryListViewAction.COMPARE.setEnabled(isEnabled);
		HistoryListViewAction.COMPARE_CHANGES.setEnabled(isEnabled);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * get table viewer
	 * 
	 * @return
	 */
	public TableViewer getViewer() {
		return viewer;
	}

	public Table getTable() {
		return table;
	}

}
