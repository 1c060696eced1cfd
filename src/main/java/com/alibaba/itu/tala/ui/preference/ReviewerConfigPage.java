/*
 * Shows the configured reviewers in a four-column table, with Add, Edit and Remove buttons and
 * double-click editing. The constructor stores the page in a static field. ReviewerConfigDialog
 * reads that field to learn whether it is creating and which row is selected, so each add or edit
 * handler sets isCreateAction before opening the dialog. After a dialog closes with OK, or after a
 * successful removal, refresh reloads the table from ReviewerHandler. When ReviewIssueHandler
 * reports a failed connection, it shows an error message instead. Either way, refresh then updates
 * the editor and list views if they exist.
 */
package com.alibaba.itu.tala.ui.preference;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.Reviewer;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page listing the configured reviewers, with add, edit and remove actions.
 */
public class ReviewerConfigPage extends PreferencePage implements IWorkbenchPreferencePage {

    private Composite top;
    protected TableViewer viewer;
    protected Table table;

    private Button btnAdd;
    private Button btnEdit;
    private Button btnRemove;
    private Label label;

    /**
     * Set to true by Add and to false by Edit and double-click. ReviewerConfigDialog.init reads it
     * through getInstance.
     */
    private boolean isCreateAction = false;
    private TalaLogger log = TalaLogger.getLogger();

    private static ReviewerConfigPage theInstance;

    public ReviewerConfigPage() {
        super();
        // Each new page replaces the static instance, so getInstance returns the page constructed
        // most recently.
        theInstance = this;
    }

    public static ReviewerConfigPage getInstance() {
        return theInstance;
    }

    @Override
    protected Control createContents(Composite parent) {

        top = new Composite(parent, SWT.LEFT);
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        top.setLayout(new FormLayout());

        label = new Label(top, SWT.NONE);
        FormData fd_label = new FormData();
        fd_label.bottom = new FormAttachment(0, 30);
        fd_label.right = new FormAttachment(0, 360);
        fd_label.top = new FormAttachment(0, 5);
        fd_label.left = new FormAttachment(0, 10);
        label.setLayoutData(fd_label);
        String describeLabelKey = "ReviewerConfigPage.label.describe";
        label.setText(ResourceI18n.get(describeLabelKey));

        viewer = new TableViewer(top, SWT.BORDER | SWT.FULL_SELECTION);
        table = viewer.getTable();
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        FormData fd_table = new FormData();
        // The table ends 30 px above the bottom and at 80% of the width. The buttons fill the
        // strip from 80% plus 10 px to 5 px short of the right edge.
        fd_table.bottom = new FormAttachment(100, -30);
        fd_table.top = new FormAttachment(label);
        fd_table.right = new FormAttachment(80);
        fd_table.left = new FormAttachment(0, 10);
        table.setLayoutData(fd_table);

        TableLayout tLayout = new TableLayout();
        table.setLayout(tLayout);

        // Column data is added in the same order as the columns. The weights 100, 150, 100 and 50
        // out of 400 give the group key 37.5% of the width, with the second number as each
        // column's minimum width in pixels. Indices 0 to 3 match the switch in the label provider.
        tLayout.addColumnData(new ColumnWeightData(100, 100));
        TableColumn tcUserName = new TableColumn(table, SWT.NULL);
        tcUserName.setText("Reviewer");

        tLayout.addColumnData(new ColumnWeightData(150, 150));
        TableColumn tcGroupkey = new TableColumn(table, SWT.NULL);
        tcGroupkey.setText("GroupKey");

        tLayout.addColumnData(new ColumnWeightData(100, 100));
        TableColumn tcAccountId = new TableColumn(table, SWT.NULL);
        tcAccountId.setText("AccountId");

        tLayout.addColumnData(new ColumnWeightData(50, 50));
        TableColumn tcNotify = new TableColumn(table, SWT.NULL);
        tcNotify.setText("Notify");

        viewer.setContentProvider(new ReviewerConfigPageContentProvider());
        viewer.setLabelProvider(new ReviewerConfigPageLabelProvider());
        // getReviewers gives an empty list when ReviewerHandler reports a failed connection, so
        // the table opens empty instead of failing.
        viewer.setInput(getReviewers());

        btnAdd = new Button(top, SWT.NONE);
        FormData fd_btnAdd = new FormData();
        fd_btnAdd.top = new FormAttachment(table, 0, SWT.TOP);
        fd_btnAdd.left = new FormAttachment(80, 10);
        fd_btnAdd.right = new FormAttachment(100, -5);
        btnAdd.setLayoutData(fd_btnAdd);
        btnAdd.setText("Add...");

        btnEdit = new Button(top, SWT.NONE);
        FormData fd_btnEdit = new FormData();
        fd_btnEdit.top = new FormAttachment(btnAdd, 3);
        fd_btnEdit.right = new FormAttachment(100, -5);
        fd_btnEdit.left = new FormAttachment(80, 10);
        btnEdit.setLayoutData(fd_btnEdit);
        btnEdit.setText("Edit...");

        btnRemove = new Button(top, SWT.NONE);
        FormData fd_btnRemove = new FormData();
        fd_btnRemove.right = new FormAttachment(100, -5);
        fd_btnRemove.top = new FormAttachment(btnEdit, 3);
        fd_btnRemove.left = new FormAttachment(80, 10);
        btnRemove.setLayoutData(fd_btnRemove);
        btnRemove.setText("Remove");

        addListener();
        return top;
    }

    private void addListener() {

        btnAdd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                isCreateAction = true;
                ReviewerConfigDialog dialog = new ReviewerConfigDialog(ReviewPlugin.getShell());
                // OK is returned even when saving failed in the dialog, so the table reloads in
                // both cases.
                if (dialog.open() == ReviewerConfigDialog.OK) {
                    refresh();
                }
            }
        });

        btnEdit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                isCreateAction = false;

                ReviewerConfigDialog dialog = new ReviewerConfigDialog(ReviewPlugin.getShell());
                if (dialog.open() == ReviewerConfigDialog.OK) {
                    refresh();
                }
            }
        });

        btnRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                // The confirmation comes before the selection check, so with no row selected the
                // user confirms and nothing is removed.
                if (MessageDialog.openConfirm(ReviewPlugin.getShell(),
                                              ResourceI18n.get("ReviewDialog.infoDialog.title"),
                                              ResourceI18n.get("ReviewerConfig.delConfirm.message"))) {
                    Reviewer reviewer = getSelectedReviewer();
                    // nothing selected, nothing to delete
                    if (reviewer == null) {
                        return;
                    }
                    log.debug("delete a reviewer, id:" + reviewer.getReviewerId());
                    boolean result = ReviewerHandler.getInstance().removeReviewer(reviewer);
                    if (!result) {
                        DialogManager.openErrorDialog("ReviewDialog.errorDialog.title",
                                                      "ReviewerConfig.delete.failed",
                                                      new Object[0]);
                    } else {
                        refresh();
                    }
                }
            }
        });

        // Behaves exactly like the Edit button, working on the row that the double-click selected.
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent e) {
                isCreateAction = false;
                ReviewerConfigDialog dialog = new ReviewerConfigDialog(ReviewPlugin.getShell());
                if (dialog.open() == ReviewerConfigDialog.OK) {
                    refresh();
                }
            }
        });
    }

    /**
     * Returns the first selected element, or null when nothing is selected. The cast relies on the
     * table being filled only with Reviewer objects.
     */
    public Reviewer getSelectedReviewer() {
        ISelection selection = viewer.getSelection();
        Object object = ((IStructuredSelection) selection).getFirstElement();
        if (object == null) {
            return null;
        } else {
            return (Reviewer) object;
        }
    }

    public void init(IWorkbench workbench) {
    }

    /**
     * 刷新 本地配置信息
     */
    public void refresh() {
        initConfigPageEnable();
        refreshViewData();
    }

    /**
     * Only ReviewIssueHandler's connection state decides between the error message and reloading.
     * refresh still updates the other views afterwards.
     */
    private void initConfigPageEnable() {
        boolean failConnect = ReviewIssueHandler.getInstance().isFailConnect();
        if (failConnect) {
            this.setErrorMessage(ResourceI18n.get("DataSource.connect.failed"));
        } else {
            userConfigGridRefresh();
        }
    }

    /**
     * 用户配置列表信息刷新
     */
    public void userConfigGridRefresh() {
        // Skips the reload once the page's table is gone, since refresh can be reached after the
        // preference page has closed.
        if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed()) {
            return;
        }
        viewer.setInput(getReviewers());
        viewer.refresh();
        // Selects the first row so that Edit has a target after a reload. On an empty table
        // nothing becomes selected.
        viewer.getTable().select(0);
    }

    private List<Reviewer> getReviewers() {
        if (!ReviewerHandler.getInstance().isFailConnect()) {
            return ReviewerHandler.getInstance().getReviewList();
        } else {
            return new ArrayList<Reviewer>();
        }
    }

    public boolean isCreateAction() {
        return isCreateAction;
    }

    /**
     * Both views are reached through static instances that are null when not open, so each one is
     * refreshed only if it exists.
     */
    private void refreshViewData() {
        if (ReviewEditorView.getInstance() != null) {
            ReviewEditorView.getInstance().refresh();
        }

        if (ReviewListView.getInstance() != null) {
            ReviewListView.getInstance().refresh();
        }
    }
}
