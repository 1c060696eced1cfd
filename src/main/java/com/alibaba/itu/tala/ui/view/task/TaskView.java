/*
 * Shows review tasks in a sortable, paged table inside an Eclipse view. createPartControl builds
 * the table, its seven columns, the context menu and the toolbar, then loads data through
 * handleGridRefresh. handleGridRefresh asks ReviewTaskHandler for a task count and one page of
 * tasks for the SVN URLs from TalaCommom, using the shared static pageProvider and the current
 * sortCol. Clicking a column header rewrites sortCol and reloads. Selecting a row stores the task
 * in TaskViewerAction.selectedTask and sets PASS/REJECT from its status; the toolbar and menu
 * actions are static fields of TaskViewerAction, so their enabled state is shared wherever they
 * appear.
 */
package com.alibaba.itu.tala.ui.view.task;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewTaskHandler;
import com.alibaba.itu.tala.model.Task;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.util.AOneI18n;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaCommom;

import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

public class TaskView extends ViewPart {


	/**
	 * view id
	 */
	public static final String VIEW_ID = "com.alibaba.itu.tala.ui.view.task"; //$NON-NLS-1$


	/**
	 * table
	 */
	protected Table table;


	/**
	 * table Viewer
	 */
	protected TableViewer viewer;


	/**
	 * Sort text passed to getTaskList: a column name with a trailing space plus "asc" or "desc",
	 * e.g. "TASK_STATUS asc". It is null until a header is clicked, or after clearSortCol.
	 */
	protected String sortCol;


	/**
	 * Static, so every TaskView instance shares one page position and one task total;
	 * handleGridRefresh writes the total and setViewTitle reads it with the page start.
	 */
	private static TaskPageProvider pageProvider = new TaskPageProvider();


	/**
	 * Create view
	 */
	public void createPartControl(final Composite parent) {


		// Set layout
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);
		// SINGLE selection means the selection listener's getFirstElement is the only selected
		// task.
		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE
				| SWT.FULL_SELECTION);
		table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setEnabled(true);

		createTableLayout();
		// Columns are created in a fixed order whose indexes 0 to 6 must match the switch in
		// getColumnText.
		createColumnHead();
		createColumnBody();


		hookMenus();
		contributeToActionBars();
		// Runs before the first refresh; if that refresh loads rows, hookToolBarEnable then
		// recomputes PREVIOUS and NEXT from the page state.
		setToolBarStatus();

		// initialize the hasLogin param of TaskViewerAction class
		if (!StringUtil.isEmpty(getDefaultReviewer())) {
			TaskViewerAction.hasLogin = true;
		}

		handleGridRefresh();
		addSelectionListener(viewer);
	}


	private String getDefaultReviewer() {
		// An unset preference comes back as an empty string, so the view then counts as not logged
		// in.
		IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
		return store.getString("ReviewerDefault"); //$NON-NLS-1$
	}


	/**
	 * Set tool bar status
	 */
	private void setToolBarStatus() {

		// On a failed connection the paging and refresh actions are disabled and the description
		// shows the failure text, which a later setViewTitle call replaces.
		boolean failConnect = ReviewTaskHandler.getInstance().isFailConnect();

		if (failConnect) {

			String messageKey = "ReviewListView.dialog.connect.failed.message"; //$NON-NLS-1$
			setContentDescription(AOneI18n.getString(messageKey));

			TaskViewerAction.PREVIOUS.setEnabled(false);
			TaskViewerAction.NEXT.setEnabled(false);
			TaskViewerAction.REFRESH.setEnabled(false);
		} else {

			TaskViewerAction.PREVIOUS.setEnabled(true);
			TaskViewerAction.NEXT.setEnabled(true);
			TaskViewerAction.REFRESH.setEnabled(true);
		}
	}


	public void setFocus() {

	}


	public TableViewer getViewer() {
		return viewer;
	}


	/**
	 * Create table layout
	 */
	protected void createTableLayout() {

		FormData tableData = new FormData();

		// Two-pixel margin on top, left and right; the bottom edge is flush with the parent.
		tableData.top = new FormAttachment(0, 2);
		tableData.left = new FormAttachment(0, 2);
		tableData.right = new FormAttachment(100, -2);
		tableData.bottom = new FormAttachment(100, 0);
		table.setLayoutData(tableData);
	}

	/**
	 * Create table column head
	 */
	protected void createColumnHead() {

		TableLayout tLayout = new TableLayout();
		table.setLayout(tLayout);

		// Weight and minimum pixel width; spare width is shared in proportion to the weights, e.g.
		// 60 of 970 for this column.
		tLayout.addColumnData(new ColumnWeightData(60, 60));
		final TableColumn tcTaskID = new TableColumn(table, SWT.NULL);
		tcTaskID.setText("TaskID"); //$NON-NLS-1$
		tcTaskID.addListener(SWT.Selection, new Listener() {

			// Each header keeps its own direction flag: the first click sorts ascending, the next
			// descending, and so on, regardless of clicks on other headers.
			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcTaskID);
				sortCol = "t.TASK_ID "; //$NON-NLS-1$
				setSort(asc);
				// Toggling before or after the refresh gives the same result, because only this
				// listener reads the flag.
				asc = !asc;
				handleGridRefresh();
			}
		});

		tLayout.addColumnData(new ColumnWeightData(150, 150));
		final TableColumn tcProject = new TableColumn(table, SWT.NULL);
		tcProject.setText("Project Name"); //$NON-NLS-1$
		tcProject.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcProject);
				sortCol = "PROJECT_NAME "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});

		tLayout.addColumnData(new ColumnWeightData(130, 130));
		final TableColumn tcInitiator = new TableColumn(table, SWT.NULL);
		tcInitiator.setText("Initiator"); //$NON-NLS-1$
		tcInitiator.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcInitiator);
				sortCol = "INITIATOR "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});

		tLayout.addColumnData(new ColumnWeightData(250, 250));
		final TableColumn tcCodeViewer = new TableColumn(table, SWT.NULL);
		tcCodeViewer.setText("Code Reviewers"); //$NON-NLS-1$
		tcCodeViewer.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcCodeViewer);
				sortCol = "CODE_REVIEWERS "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});

		tLayout.addColumnData(new ColumnWeightData(60, 60));
		final TableColumn tcStatus = new TableColumn(table, SWT.NULL);
		tcStatus.setText("Status"); //$NON-NLS-1$
		tcStatus.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcStatus);
				sortCol = "TASK_STATUS "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});

		tLayout.addColumnData(new ColumnWeightData(120, 120));
		final TableColumn tcModifyTime = new TableColumn(table, SWT.NULL);
		tcModifyTime.setText("Modified Time"); //$NON-NLS-1$
		tcModifyTime.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcModifyTime);
				sortCol = "GMT_MODIFIED "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});

		tLayout.addColumnData(new ColumnWeightData(200, 200));
		final TableColumn tcScope = new TableColumn(table, SWT.NULL);
		tcScope.setText("Review Scope"); //$NON-NLS-1$
		tcScope.addListener(SWT.Selection, new Listener() {

			boolean asc = true;


			public void handleEvent(Event event) {
				table.setSortColumn(tcScope);
				sortCol = "REVIEW_SCOPE "; //$NON-NLS-1$
				setSort(asc);
				handleGridRefresh();
				asc = !asc;
			}
		});
	}


	/**
	 * Appends to sortCol, so the caller must first set sortCol to the bare column text; otherwise
	 * the suffixes pile up. Example: "GMT_MODIFIED " plus false gives "GMT_MODIFIED desc" and a
	 * down arrow.
	 */
	private void setSort(boolean newAsc) {
		if (newAsc) {
			sortCol += "asc"; //$NON-NLS-1$
			table.setSortDirection(SWT.UP);
		} else {

			sortCol += "desc"; //$NON-NLS-1$
			table.setSortDirection(SWT.DOWN);
		}
	}


	/**
	 * Create column body
	 */
	private void createColumnBody() {
		viewer.setContentProvider(new IStructuredContentProvider() {

			public void dispose() {}


			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {}


			// The input is the List from getTaskList; any other input, including null, shows an
			// empty table.
			public Object[] getElements(Object parent) {

				if (parent instanceof List) {
					return ((List<?>) parent).toArray();
				}
				return new Object[0];
			}
		});

		viewer.setLabelProvider(new ITableLabelProvider() {

			// Non-Task elements and indexes outside 0 to 6 get null text.
			public String getColumnText(Object element, int index) {
				if (element instanceof Task) {
					Task aTask = (Task) element;
					switch (index) {
						case 0:
							return aTask.getTaskId();
						case 1:
							return aTask.getProjectName();
						case 2:
							return aTask.getInitiator();
						case 3:
							return aTask.getCodereviewers();
						case 4:
							return aTask.getStatusTypeDesc();
						case 5:
							return aTask.getGmtModified();
						case 6:
							return aTask.getReviewScope();
						default:
							break;
					}
				}
				return null;
			}


			public void addListener(ILabelProviderListener listener) {}


			public void dispose() {}


			public boolean isLabelProperty(Object element, String property) {
				return false;
			}


			public void removeListener(ILabelProviderListener listener) {}


			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}


	/**
	 * Hook menus
	 */
	protected void hookMenus() {

		// The menu is emptied before each showing so fillContextMenu can rebuild it without
		// duplicating items.
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets the workbench add its own contributions to this menu for
		// the viewer's selection.
		getSite().registerContextMenu(menuManager, viewer);
	}


	/**
	 * Contribute to action bars
	 */
	protected void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}


	/**
	 * The context menu offers PASS but not REJECT; REJECT appears only on the toolbar.
	 */
	protected void fillContextMenu(IMenuManager manager) {
		manager.add(TaskViewerAction.LOGIN);
		manager.add(new Separator("Additions")); //$NON-NLS-1$
		manager.add(TaskViewerAction.PASS);
		manager.add(TaskViewerAction.WWNOTIFY);

	}


	/**
	 * Fill local tool bar
	 *
	 * @param manager
	 */
	protected void fillLocalToolBar(IToolBarManager manager) {

		manager.add(TaskViewerAction.LOGIN);
		manager.add(new Separator("Additions")); //$NON-NLS-1$
		manager.add(TaskViewerAction.PREVIOUS);
		manager.add(TaskViewerAction.NEXT);
		manager.add(new Separator("Additions")); //$NON-NLS-1$

		manager.add(TaskViewerAction.REFRESH);

		manager.add(new Separator("Additions")); //$NON-NLS-1$
		manager.add(TaskViewerAction.PASS);
		manager.add(TaskViewerAction.REJECT);
	}


	/**
	 * Returns null when there is no active window or page, or when the view is not open in the
	 * active page.
	 */
	public static TaskView getActiveView() {

		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		if (workbench.getActiveWorkbenchWindow() == null) {
			return null;
		} else if (workbench.getActiveWorkbenchWindow().getActivePage() == null) {
			return null;
		}

		IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
				.getActivePage();
		IViewPart viewPart = page.findView(VIEW_ID);

		return (TaskView) viewPart;
	}


	public TaskPageProvider getPageProvider() {
		return pageProvider;
	}


	/**
	 * Fresh grid,read task table data
	 */
	public void handleGridRefresh() {

		if (viewer != null) {

			// A null URL list ends the refresh before the total, the table or the editor are
			// touched, so the previous rows stay.
			List<String> urlList = TalaCommom.getSVNUrl();

			if (urlList == null) {
				return;
			}
			// The total is stored before the page is fetched, and the same provider is passed to
			// getTaskList with the current sort.
			pageProvider.setReviewTotal(ReviewTaskHandler.getInstance()
					.getTaskCount(urlList));

			viewer.setInput(ReviewTaskHandler.getInstance().getTaskList(
					pageProvider, urlList, sortCol));
			viewer.refresh();
			// Because hookToolBarDisable runs right after, PASS and REJECT always end up disabled
			// after a refresh until a row is selected; only NEXT and PREVIOUS keep what
			// hookToolBarEnable computed.
			hookToolBarEnable();
			hookToolBarDisable();
			setViewTitle();
		}

		// The review editor is refreshed even when the viewer has not been created yet.
		if (ReviewEditorView.getInstance() != null) {
			ReviewEditorView.getInstance().refresh();
		}
	}


	private void hookToolBarDisable() {
		boolean isEnabled = false;
		TaskViewerAction.PASS.setEnabled(isEnabled);
		TaskViewerAction.REJECT.setEnabled(isEnabled);
	}


	private void hookToolBarEnable() {

		boolean isEnabled = true;
		// Counts only the rows on the current page, not the overall task total.
		int rowTotal = viewer.getTable().getItems().length;
		if (rowTotal <= 0) {
			isEnabled = false;
		}

		TaskViewerAction.PASS.setEnabled(isEnabled);
		TaskViewerAction.REJECT.setEnabled(isEnabled);

		boolean nextEnable = false;
		boolean previousEnable = false;
		if (pageProvider.hasNextPage()) {
			nextEnable = true;
		}

		if (pageProvider.hasPreviousPage()) {
			previousEnable = true;
		}

		TaskViewerAction.NEXT.setEnabled(nextEnable);
		TaskViewerAction.PREVIOUS.setEnabled(previousEnable);

	}


	// Add selection listener
	private void addSelectionListener(TableViewer aViewer) {
		aViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {

				// The selection is read through the active TaskView rather than the viewer passed
				// in.
				TaskView view = TaskView.getActiveView();
				ISelection selection = view.getViewer().getSelection();
				Object object = ((IStructuredSelection) selection)
						.getFirstElement();

				if (object == null) {
					return;
				}

				Task aTask = (Task) object;
				// The status type is derived again from the raw status on each selection and
				// stored on the task, which then becomes the task the shared actions work on.
				aTask.setStatusType(Task.StatusType.getStatusType(aTask
						.getStatus()));
				TaskViewerAction.selectedTask = aTask;

				// Unhandled tasks allow pass or reject; passed or rejected tasks allow neither.
				// Any other status type leaves the buttons as they were.
				switch (aTask.getStatusType()) {
					case NOT_HANDLED:
						TaskViewerAction.PASS.setEnabled(true);
						TaskViewerAction.REJECT.setEnabled(true);
						break;
					case HAS_PASS:
					case HAS_REJECT:
						TaskViewerAction.PASS.setEnabled(false);
						TaskViewerAction.REJECT.setEnabled(false);
						break;
					default:
						break;
				}
				setViewTitle();

			}
		});
	}


	public void setViewTitle() {


		int rowIndex = viewer.getTable().getSelectionIndex();
		int rowTotal = pageProvider.getReviewTotal();
		// Converts the index on the page into an index over all tasks: a selected third row (index
		// 2) on a page starting at 20 shows "23/total". No selection (-1) shows the total only.
		String strRowMsg = (rowIndex >= 0) ? (rowIndex + pageProvider.getPageStart() + 1) + "/" + rowTotal //$NON-NLS-1$
				: rowTotal + "";

		// The logged-in message includes the position text; the other message shows only the
		// reviewer name.
		if (TaskViewerAction.hasLogin) {
			String msg = AOneI18n.format("TaskView.view.taskinfo.title", //$NON-NLS-1$
					getDefaultReviewer(), strRowMsg);
			setContentDescription(msg);
		} else {
			String msg = AOneI18n.format(
					"TaskView.view.taskinfo.noaone.title", //$NON-NLS-1$
					getDefaultReviewer());
			setContentDescription(msg);
		}
	}


	/**
	 * The next refresh passes null as the sort to getTaskList; the header's sort column and arrow
	 * are left as they were.
	 */
	public void clearSortCol() {
		sortCol = null;
	}
}
