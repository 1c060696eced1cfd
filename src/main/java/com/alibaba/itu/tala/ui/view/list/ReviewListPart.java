/*
 * Base Eclipse view holding a search row and a review table. createPartControl builds them with a
 * FormLayout and then calls its hooks in a fixed order: columns, actions, context menu, events and
 * toolbar. Most hooks are empty here for subclasses to fill. Clicking a column header stores an
 * order string such as "project asc" in sortCol and calls handleGridRefresh, the hook that
 * subclasses use to reload the rows.
 */
package com.alibaba.itu.tala.ui.view.list;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.ui.view.ReviewExportSaveDialog;
import com.alibaba.itu.tala.util.ResourceI18n;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * Subclasses override the empty protected hooks and read the protected fields directly.
 */
public class ReviewListPart extends ViewPart {

    protected Text           searchText;
    protected Button         filterButton;

    protected Table          table;
    protected TableViewer    viewer;
    protected Shell          shell;
    protected ReviewExportSaveDialog exportSaveDialog ;

    /**
     * Resolved once per instance at construction, and shown in gray in the search box as its
     * initial text.
     */
    protected final String             DEFAULT_SEARCH_TEXT = ResourceI18n.get("ReviewListView.search.tips");
    // 用来排序的字段
    protected String sortCol;

	/**
	 * The search controls are created first because the table's top offset of 31 px sits below
	 * them: the search text starts at 2 px and is 20 px high, ending at 22.
	 */
	public void createPartControl(Composite parent) {
		FormLayout layout = new FormLayout();
		parent.setLayout(layout);

        createSearchControl(parent);

		// Create the viewer.
		viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION 
                                         | SWT.SINGLE);
		table = viewer.getTable();

        FormData tableData = new FormData();
        tableData.top = new FormAttachment(0, 31);
        tableData.left = new FormAttachment(0, 2);
        tableData.right = new FormAttachment(100, -2);
        tableData.bottom = new FormAttachment(100, 0);
        table.setLayoutData(tableData);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // createColumns needs the table from the viewer above. createActions runs before hookMenus
        // and contributeToActionBars so that subclass actions exist when fillContextMenu and
        // fillLocalToolBar add them.
        createColumns();
        createActions();

		hookMenus();
        hookEvents();
        contributeToActionBars();

        // A separate shell on the same display is used as the parent of the export dialog; it
        // is disposed with the view.
        shell = new Shell(parent.getDisplay());
        // The extra shell is not a child of parent, so without this listener it would outlive the
        // view.
        parent.addDisposeListener(e -> shell.dispose());
        exportSaveDialog = new ReviewExportSaveDialog(shell);
	}

    /**
     * Each ColumnWeightData(weight, minimum width) is added just before its TableColumn, because
     * TableLayout applies the data by column index. The weights sum to 1010, so, for example,
     * summary gets about 400/1010, or roughly 40%, of the table width and never less than 400 px.
     */
    protected void createColumns() {
        TableLayout tLayout = new TableLayout();
        table.setLayout(tLayout);

        tLayout.addColumnData(new ColumnWeightData(60, 60));
        final TableColumn tcId = new TableColumn(table, SWT.NONE);
        tcId.setText(ResourceI18n.get("ReviewListView.listLabel.id"));
        tcId.addListener(SWT.Selection, new Listener() {
            // Every column listener keeps its own flag. The first click on a column always sorts
            // ascending and the next click on it descending, whichever other columns were clicked
            // in between.
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcId);
                sortCol = " review_id ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                // Refresh runs before the flag flips, so it sees the sortCol just built, and the
                // flip prepares the direction for the next click.
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(90, 90));
        final TableColumn tcProject = new TableColumn(table, SWT.NONE);
        tcProject.setText(ResourceI18n.get("ReviewListView.listLabel.project"));
        tcProject.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcProject);
                sortCol = "project ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(400, 400));
        final TableColumn tcSummary = new TableColumn(table, SWT.NONE);
        tcSummary.setText(ResourceI18n.get("ReviewListView.listLabel.summary"));
        tcSummary.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcSummary);
                sortCol = "summary ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(70, 70));
        final TableColumn tcSeverity = new TableColumn(table, SWT.NONE);
        tcSeverity.setText(ResourceI18n.get("ReviewListView.listLabel.severity"));
        tcSeverity.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcSeverity);
                sortCol = "severity ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(80, 80));
        final TableColumn tcStatus = new TableColumn(table, SWT.NONE);
        tcStatus.setText(ResourceI18n.get("ReviewListView.listLabel.status"));
        tcStatus.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcStatus);
                sortCol = "status ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(100, 100));
        final TableColumn tcAssignedTo = new TableColumn(table, SWT.NONE);
        tcAssignedTo.setText(ResourceI18n.get("ReviewListView.listLabel.assignedTo"));
        tcAssignedTo.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcAssignedTo);
                sortCol = "assigned_to ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(90, 90));
        final TableColumn tcReviewer = new TableColumn(table, SWT.NONE);
        tcReviewer.setText(ResourceI18n.get("ReviewListView.listLabel.reviewer"));
        tcReviewer.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcReviewer);
                sortCol = "reviewer ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });

        tLayout.addColumnData(new ColumnWeightData(120, 120));
        final TableColumn tcGmtModified = new TableColumn(table, SWT.NONE);
        tcGmtModified.setText(ResourceI18n.get("ReviewListView.listLabel.modifiedDate"));
        tcGmtModified.addListener(SWT.Selection, new Listener() {
            boolean asc = true;
            public void handleEvent(Event event) {
                table.setSortColumn(tcGmtModified);
                // Each header writes its own database-style field name into sortCol, here the
                // modified time shown in column 7.
                sortCol = "gmt_modified ";
                if (asc) {
                    sortCol += "asc";
                    table.setSortDirection(SWT.UP);
                } else {
                    sortCol += "desc";
                    table.setSortDirection(SWT.DOWN);
                }
                handleGridRefresh();
                asc = !asc;
            }
        });
    }

    protected void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();

        fillLocalToolBar(bars.getToolBarManager());
    }

    /**
     * With setRemoveAllWhenShown the menu is emptied and refilled through fillContextMenu on every
     * opening, so its items can depend on the current selection. Registering it with the site lets
     * other plug-ins contribute to the "#PopupMenu" menu.
     */
    protected void hookMenus() {
        MenuManager menuManager = new MenuManager("#PopupMenu");
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                ReviewListPart.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuManager, viewer);
    }

    /**
     * Empty here; createPartControl calls it after the menu is hooked and before the toolbar is
     * filled.
     */
    protected void hookEvents() {

    }

    /**
     * The search text spans from 2 px on the left to 80 px short of the right edge. The button
     * starts 5 px after the text and ends 2 px from the right, so it is 73 px wide.
     */
    private void createSearchControl(Composite parent) {
        searchText = new Text(parent, SWT.BORDER | SWT.SINGLE);
        FormData searchTextData = new FormData();
        searchTextData.top = new FormAttachment(0,2);
		searchTextData.left = new FormAttachment(0,2);
		searchTextData.right = new FormAttachment(100,-80);
        searchTextData.height = 20;
        searchText.setLayoutData(searchTextData);

        searchText.setText(DEFAULT_SEARCH_TEXT);
        searchText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));

        filterButton = new Button(parent, SWT.PUSH);
        filterButton.setText(ResourceI18n.get("ReviewListView.search.btnText"));
        // The image is created from a descriptor, so the button owns it and the dispose listener
        // releases it with the button.
        filterButton.setImage(ReviewPlugin.getImageDescriptor("icons/search.gif").createImage());
        filterButton.addDisposeListener(e -> filterButton.getImage().dispose());
        FormData filterBtnData = new FormData();
        filterBtnData.top = new FormAttachment(0, 2);
        filterBtnData.left = new FormAttachment(searchText, 5);
        filterBtnData.right = new FormAttachment(100, -2);
        filterButton.setLayoutData(filterBtnData);
    }

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// Valid only after createPartControl has created the viewer.
		viewer.getControl().setFocus();
	}

	public TableViewer getViewer() {
		return viewer;
	}

    public Table getTable() {
        return table;
    }

    protected void fillContextMenu(IMenuManager manager) {

    }

    protected void fillLocalToolBar(IToolBarManager manager) {

    }

    protected void createActions() {

    }

    protected void selectionChanged(SelectionChangedEvent event) {

    }

    protected void columnHeaderSelected(SelectionEvent event) {

    }

    protected void columnHeaderResized(ControlEvent event) {

    }

    /**
     * Empty here; subclasses reload the rows, reading sortCol for the order.
     */
    protected void handleGridRefresh() {

    }

    /**
     * Sets sortCol to null only: each column's ascending flag and the table's sort indicator keep
     * their current state.
     */
    public void clearSortCol() {
        sortCol = null;
    }

}
