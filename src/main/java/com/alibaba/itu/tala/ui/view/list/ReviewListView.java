/*
 * Displays review issues from ReviewIssueHandler in a paged, searchable table and keeps the shared
 * ReviewListViewAction actions enabled to match. createPartControl installs the providers and then
 * calls initViewEnable. When the database connection has failed, that call disables the controls
 * and every action; otherwise it reloads the grid through handleGridRefresh. A reload counts the
 * matches for the search text and stores that total in the static pageProvider. It then fetches
 * the current page in sortCol order, selects the first row, and updates the actions and the
 * "row/total" title. The action handlers drive paging through getActiveView and getPageProvider,
 * and export borrows the same provider for a wider query before restoring it.
 */
package com.alibaba.itu.tala.ui.view.list;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.database.SuperReviewerHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.view.ReviewExportSaveDialog;
import com.alibaba.itu.tala.util.ResourceI18n;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * code review list view
 */
public class ReviewListView extends ReviewListPart {
	/**
	 * Part id that bringViewToTop and getActiveView pass to the workbench page to find or open
	 * this view.
	 */
	public static final String VIEW_ID = "com.alibaba.itu.tala.ui.view.list";

	/**
	 * Holds page start, page limit and review total. Because the field is static, paging state is
	 * shared by every instance and outlives a closed view, and ReviewListViewAction moves pages
	 * through getPageProvider.
	 */
	private static ReviewPageProvider pageProvider = new ReviewPageProvider();

	/**
	 * instance
	 */
	private static ReviewListView theInstance;

	/**
	 * Each construction overwrites the static theInstance, so getInstance returns the most
	 * recently created view, or null before any has been created.
	 */
	public ReviewListView() {
		super();
		theInstance = this;
	}

	public static ReviewListView getInstance() {
		return theInstance;
	}

	/**
	 * create the controls for this view.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The inherited viewer, searchText and filterButton are used below and are never assigned
		// in this class, so the superclass call must come first.
		super.createPartControl(parent);

		viewer.setContentProvider(new ReviewContentProvider());
		viewer.setLabelProvider(new ReviewLabelProvider());
		// File > Properties reads the site's selection (ReviewPropertyView)
		getSite().setSelectionProvider(viewer);
		// Runs before the listeners are added, and may already load the first page through
		// handleGridRefresh.
		initViewEnable();

		addListener(viewer);
	}

	/**
	 * Re-checks the database and reloads; page start, search text and sort column are left as they
	 * are.
	 */
	public void refresh() {
		initViewEnable();
	}

	/**
	 * init enable
	 */
	private void initViewEnable() {
		// The plugin's database check runs before the handler's failure flag is read.
		ReviewPlugin.getDefault().checkDbUseable();
		boolean failConnect = ReviewIssueHandler.getInstance().isFailConnect();
		// On failure the message replaces the row count in the content description, and all ten
		// actions are switched off until a later successful check.
		if (failConnect) {
			setContentDescription(ResourceI18n.get("DataSource.connect.failed"));
			getTable().setEnabled(false);
			searchText.setEnabled(false);
			filterButton.setEnabled(false);
			hookToolbarDisable();
		} else if (!getTable().isDisposed()) {
			getTable().setEnabled(true);
			searchText.setEnabled(true);
			filterButton.setEnabled(true);
			// hookToolbarDisable turned these off while the database could not be reached
			ReviewListViewAction.HISTORY.setEnabled(true);
			ReviewListViewAction.ADD.setEnabled(true);
			ReviewListViewAction.REFRESH.setEnabled(true);
			// The remaining actions are set here, from the loaded rows and the page position.
			handleGridRefresh();
		}
	}

	@Override
	public void handleGridRefresh() {
		// Nothing happens before createPartControl has set up the viewer.
		if (null != viewer) {
			// 每次刷新列表都需要清理 superReviewerHandler 上的缓存
			SuperReviewerHandler.getInstance().clearCache();

			String searchKey = getSearchTextValue();
			// The count is stored before the page is fetched, and hasNextPage and the title both
			// read this total afterwards.
			int reviewTotal = ReviewIssueHandler.getInstance().getReviewCount(
					searchKey);
			pageProvider.setReviewTotal(reviewTotal);
			viewer.setInput(ReviewIssueHandler.getInstance().getReviewList(
					pageProvider, searchKey, sortCol));
			viewer.refresh();
			// select first row
			viewer.getTable().select(0);

			// Runs after setInput, so the row count it reads belongs to the newly loaded page.
			// Selecting row 0 in code sends no selection event, which is why setViewTitle is also
			// called directly.
			hookToolbarEnable();
			setViewTitle();
		}
	}

	/**
	 * fill the context menu
	 */
	@Override
	protected void fillContextMenu(IMenuManager manager) {
		super.fillContextMenu(manager);

		// Of the ten actions, this menu adds all but HISTORY and EXPORT, which this class puts
		// only on the toolbar; GETURL is added only here.
		manager.add(ReviewListViewAction.PREVIOUS);
		manager.add(ReviewListViewAction.NEXT);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.LOCATE);
		manager.add(ReviewListViewAction.GETURL);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.REFRESH);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.ADD);
		manager.add(ReviewListViewAction.EDIT);
		manager.add(ReviewListViewAction.DELETE);
	}

	/**
	 * fill the local tool bar
	 */
	@Override
	protected void fillLocalToolBar(IToolBarManager manager) {
		super.fillLocalToolBar(manager);

		manager.add(ReviewListViewAction.HISTORY);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.PREVIOUS);
		manager.add(ReviewListViewAction.NEXT);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.LOCATE);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.REFRESH);
		manager.add(ReviewListViewAction.EXPORT);
		manager.add(new Separator("Additions"));
		manager.add(ReviewListViewAction.ADD);
		manager.add(ReviewListViewAction.EDIT);
		manager.add(ReviewListViewAction.DELETE);
	}

	/**
	 * add listeners
	 */
	private void addListener(final TableViewer tv) {
		// open the editor window
		tv.addDoubleClickListener(new IDoubleClickListener() {
			// Loads the first selected issue into the editor view and then opens its target file
			// at the issue's line. Because run is called directly, this happens even while the
			// actions are disabled.
			public void doubleClick(DoubleClickEvent event) {
				ReviewListViewAction.EDIT.run();
				ReviewListViewAction.LOCATE.run();
			}
		});

		tv.addSelectionChangedListener(new ISelectionChangedListener() {
			// Keeps the "row/total" description in step with the selected row.
			public void selectionChanged(SelectionChangedEvent event) {
				setViewTitle();
			}
		});

		// add the focus listener to search text for clearing the default
		// content
		searchText.addFocusListener(new FocusListener() {
			// DEFAULT_SEARCH_TEXT serves as a gray placeholder: focus clears it and turns the text
			// black, and leaving the box empty puts it back. getSearchTextValue treats it as an
			// empty search.
			public void focusGained(FocusEvent e) {
				if (DEFAULT_SEARCH_TEXT.equals(searchText.getText())) {
					searchText.setText("");
					searchText.setForeground(Display.getDefault()
							.getSystemColor(SWT.COLOR_BLACK));
				}
			}

			public void focusLost(FocusEvent e) {
				if ("".equals(searchText.getText())) {
					searchText.setText(DEFAULT_SEARCH_TEXT);
					searchText.setForeground(Display.getDefault()
							.getSystemColor(SWT.COLOR_GRAY));
				}
			}
		});
		// add the key listener to search text
		searchText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent ke) {
				// A new search drops the sort column, so results come in default order, from the
				// first page.
				if (ke.keyCode == SWT.CR) {
					sortCol = null;
					pageProvider.setPageStart(0);
					handleGridRefresh();
				}
			}

			public void keyReleased(KeyEvent ke) {
			}
		});
		// add the refresh button listener
		filterButton.addSelectionListener(new SelectionAdapter() {
			// The filter button behaves like pressing Enter in the search box.
			public void widgetSelected(SelectionEvent e) {
				sortCol = null;
				pageProvider.setPageStart(0);
				handleGridRefresh();
			}
		});

	}

	/**
	 * bring the view to top and return it
	 */
	public static ReviewListView bringViewToTop() {
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
				.getActivePage();

		// An open view is reused and only raised when hidden; otherwise showView creates it. A
		// PartInitException becomes an unchecked IllegalStateException that carries only its
		// message.
		IViewPart viewPart = page.findView(VIEW_ID);
		if (viewPart == null) {
			try {
				viewPart = page.showView(VIEW_ID);
			} catch (PartInitException e) {
				throw new IllegalStateException(e.getMessage());
			}
		} else if (!page.isPartVisible(viewPart)) {
			page.bringToTop(viewPart);
		}

		// Guards the cast below in case another kind of part is found under VIEW_ID.
		if (!(viewPart instanceof ReviewListView)) {
			throw new IllegalStateException(
					"viewPart is not instance of ReviewListView");
		}
		((ReviewListView) viewPart).setViewTitle();

		return (ReviewListView) viewPart;
	}

	/**
	 * get the active view
	 */
	public static ReviewListView getActiveView() {
		// Returns null when there is no active window or page, or when the view is not open, since
		// findView then returns null.
		IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
		if (workbench.getActiveWorkbenchWindow() == null
				|| workbench.getActiveWorkbenchWindow().getActivePage() == null) {
			return null;
		}
		IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
				.getActivePage();
		IViewPart viewPart = page.findView(VIEW_ID);
		return (ReviewListView) viewPart;
	}

	public void setViewTitle() {
		// The row text from getRowStr is passed as the argument of the localized statistics
		// message.
		setContentDescription(ResourceI18n.get(
				"ReviewListView.reviewIssue.stat", getRowStr()));
	}

	private String getRowStr() {
		int rowIndex = viewer.getTable().getSelectionIndex();
		int rowTotal = pageProvider.getReviewTotal();
		// The selection index is relative to the page, so the page start makes it absolute.
		// Example: index 2, page start 15, total 40 gives "18/40". With no selection (-1), on any
		// page, only "40" is shown.
		StringBuilder builder = null;
		if (rowIndex >= 0) {
			builder = new StringBuilder(String.valueOf(rowIndex + pageProvider.getPageStart() + 1));
			builder.append("/").append(rowTotal);
		} else {
			builder = new StringBuilder().append(rowTotal);
		}

		return builder.toString();
	}

	/**
	 * disable the toolbar
	 */
	private void hookToolbarDisable() {
		// Switches off all ten actions. The success branch of initViewEnable turns HISTORY, ADD
		// and REFRESH back on, and handleGridRefresh handles the rest.
		boolean isEnabled = false;
		ReviewListViewAction.HISTORY.setEnabled(isEnabled);
		ReviewListViewAction.ADD.setEnabled(isEnabled);
		ReviewListViewAction.REFRESH.setEnabled(isEnabled);
		ReviewListViewAction.EXPORT.setEnabled(isEnabled);
		ReviewListViewAction.LOCATE.setEnabled(isEnabled);
		ReviewListViewAction.EDIT.setEnabled(isEnabled);
		ReviewListViewAction.DELETE.setEnabled(isEnabled);
		ReviewListViewAction.GETURL.setEnabled(isEnabled);
		ReviewListViewAction.NEXT.setEnabled(isEnabled);
		ReviewListViewAction.PREVIOUS.setEnabled(isEnabled);
	}

	/**
	 * enable the toolbar
	 */
	private void hookToolbarEnable() {
		boolean isEnabled = true;
		// Counts the rows on the page now shown, so an empty page turns off every action that
		// works on a selected issue, and export as well.
		int rowTotal = viewer.getTable().getItems().length;
		if (rowTotal <= 0) {
			isEnabled = false;
		}
		ReviewListViewAction.LOCATE.setEnabled(isEnabled);
		ReviewListViewAction.EDIT.setEnabled(isEnabled);
		ReviewListViewAction.DELETE.setEnabled(isEnabled);
		ReviewListViewAction.EXPORT.setEnabled(isEnabled);
		ReviewListViewAction.GETURL.setEnabled(isEnabled);

		boolean nextEnable = false;
		boolean previousEnable = false;
		// The paging buttons follow only the provider's position, whether or not this page has
		// rows.
		if (pageProvider.hasNextPage()) {
			nextEnable = true;
		}
		if (pageProvider.hasPreviousPage()) {
			previousEnable = true;
		}
		ReviewListViewAction.NEXT.setEnabled(nextEnable);
		ReviewListViewAction.PREVIOUS.setEnabled(previousEnable);
	}

	/**
	 * Focus goes to the table control whenever the workbench activates the view.
	 */
	@Override
	public void setFocus() {
		// 获取焦点策略
		viewer.getControl().setFocus();
	}

	/**
	 * @return the table
	 */
	@Override
	public Table getTable() {
		return table;
	}

	/**
	 * Returns the shared static provider; NEXT and PREVIOUS move its page start and then reload.
	 */
	public ReviewPageProvider getPageProvider() {
		return pageProvider;
	}

	/**
	 * 获取查询框中的值，如果检测到是默认占位符，将置空
	 */
	private String getSearchTextValue() {
		String value = searchText.getText();
		if (DEFAULT_SEARCH_TEXT.equals(value)) {
			value = "";
		}
		return value;
	}

	public void handleExport() {
		// Same viewer guard as handleGridRefresh; without a viewer, no export dialog opens.
		if (null != viewer) {
			String searchKey = getSearchTextValue();
			int reviewTotal = ReviewIssueHandler.getInstance().getReviewCount(
					searchKey);
			// The total is recounted, but the table rows are not reloaded here.
			pageProvider.setReviewTotal(reviewTotal);
			// Export fetches up to 1000 rows from the first row, using the current search key and
			// sort column. The limit then goes back to 15, the normal page size, and the page
			// start back to the page the table shows.
			int pageStart = pageProvider.getPageStart();
			pageProvider.setPageLimit(ReviewExportSaveDialog.MAX_EXPORT_NUM);
			pageProvider.setPageStart(0);
			List<ReviewIssue> reviewIssues = ReviewIssueHandler.getInstance()
					.getReviewList(pageProvider, searchKey, sortCol);
			pageProvider.setPageLimit(15);
			pageProvider.setPageStart(pageStart);
			// The dialog receives the fetched issues before it opens.
			exportSaveDialog.setReviewIssues(reviewIssues);
			exportSaveDialog.open();

			// The table still holds the old page, so the title's total may now differ from the
			// rows shown.
			hookToolbarEnable();
			setViewTitle();
		}
	}

}
