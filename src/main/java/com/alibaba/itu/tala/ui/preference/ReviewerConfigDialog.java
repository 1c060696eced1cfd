/*
 * Edits one reviewer in a modal JFace dialog. createDialogArea lays out a read-only group key, the
 * reviewer name, the account id and a notify checkbox, then calls init to fill them. init puts in
 * the plugin's default group key and, unless ReviewerConfigPage reports a create action, loads the
 * page's selected reviewer. On OK, getReviewer checks the fields and builds a new Reviewer, and
 * okPressed saves it through ReviewerHandler: an update when the id is positive, otherwise an add.
 * The page must set its create flag and selection before the dialog opens, because init reads both
 * from the page's static instance.
 */
package com.alibaba.itu.tala.ui.preference;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.Reviewer;
import com.alibaba.itu.tala.util.DialogManager;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for adding or editing a reviewer.
 */
public class ReviewerConfigDialog extends Dialog {

    /**
     * Stays 0 for a new reviewer and takes the stored id only through setReviewObject. okPressed
     * treats any value above 0 as an update and 0 as an add.
     */
    private int reviewerId = 0;
    private Text txtGroupKey;
    private Text txtReviewer;
    private Text txtAccountId;
    private Button notifyButton;

    /**
     * Create the dialog.
     * 
     * @param parentShell
     */
    public ReviewerConfigDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Create contents of the dialog.
     * 
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FormLayout());

        Label lblGroupKey = new Label(container, SWT.SHADOW_NONE);
        FormData fd_lblGroupKey = new FormData();
        lblGroupKey.setLayoutData(fd_lblGroupKey);
        fd_lblGroupKey.top = new FormAttachment(0, 25);
        fd_lblGroupKey.left = new FormAttachment(0, 30);
        String messageKey_groupKey = "ReviewerConfig.label.groupKey";
        lblGroupKey.setText(ResourceI18n.get(messageKey_groupKey));

        // The group key cannot be typed in. In edit mode it still shows the default group key,
        // because setReviewObject never overwrites it, and getReviewer copies this value into the
        // result.
        txtGroupKey = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        FormData fd_txtGroupKey = new FormData();
        // Attaching the left edge to the label puts the field 22 px to the right of the label's
        // right edge, so long translated label text pushes the field right.
        fd_txtGroupKey.left = new FormAttachment(lblGroupKey, 22, SWT.DEFAULT);
        fd_txtGroupKey.right = new FormAttachment(100, -30);
        fd_txtGroupKey.top = new FormAttachment(0, 22);

        txtGroupKey.setLayoutData(fd_txtGroupKey);

        Label lblReviewer = new Label(container, SWT.NONE);
        FormData fd_lblReviewer = new FormData();
        fd_lblReviewer.top = new FormAttachment(lblGroupKey, 23);
        fd_lblReviewer.left = new FormAttachment(lblGroupKey, 0, SWT.LEFT);
        lblReviewer.setLayoutData(fd_lblReviewer);
        String messageKey_reviewer = "ReviewerConfig.label.reviewer";
        lblReviewer.setText(ResourceI18n.get(messageKey_reviewer));

        txtReviewer = new Text(container, SWT.BORDER);
        FormData fd_txtReviewer = new FormData();
        fd_txtReviewer.top = new FormAttachment(txtGroupKey, 15);
        fd_txtReviewer.right = new FormAttachment(100, -30);
        fd_txtReviewer.left = new FormAttachment(txtGroupKey, 0, SWT.LEFT);

        txtReviewer.setLayoutData(fd_txtReviewer);

        Label lblAccountId = new Label(container, SWT.NONE);
        FormData fd_lblAccountId = new FormData();
        fd_lblAccountId.top = new FormAttachment(lblReviewer, 23);
        fd_lblAccountId.left = new FormAttachment(lblReviewer, 0, SWT.LEFT);
        lblAccountId.setLayoutData(fd_lblAccountId);
        String messageKey_accountId = "ReviewerConfig.label.accountId";
        lblAccountId.setText(ResourceI18n.get(messageKey_accountId));

        txtAccountId = new Text(container, SWT.BORDER);
        FormData fd_txtAccountId = new FormData();
        fd_txtAccountId.top = new FormAttachment(txtReviewer, 15);
        fd_txtAccountId.right = new FormAttachment(100, -165);
        fd_txtAccountId.left = new FormAttachment(txtReviewer, 0, SWT.LEFT);

        txtAccountId.setLayoutData(fd_txtAccountId);

        Label lblAccountIdDesc = new Label(container, SWT.NONE);
        FormData fd_lblAccountIdDesc = new FormData();
        fd_lblAccountIdDesc.top = new FormAttachment(txtAccountId, 3, SWT.TOP);
        fd_lblAccountIdDesc.left = new FormAttachment(txtAccountId, 6);
        lblAccountIdDesc.setLayoutData(fd_lblAccountIdDesc);
        String messageKey_lblAccountIdDesc = "ReviewerConfig.label.accountIdDesc";
        lblAccountIdDesc.setText(ResourceI18n.get(messageKey_lblAccountIdDesc));

        Label lblNotify = new Label(container, SWT.NONE);
        FormData fd_lblNotify = new FormData();
        fd_lblNotify.left = new FormAttachment(lblGroupKey, 0, SWT.LEFT);
        lblNotify.setLayoutData(fd_lblNotify);
        lblNotify.setText("Notify:");

        // The notify label's top could only be set once the checkbox existed, so it is attached
        // here and lines up with the checkbox top.
        notifyButton = new Button(container, SWT.CHECK);
        fd_lblNotify.top = new FormAttachment(notifyButton, 0, SWT.TOP);
        FormData fd_button = new FormData();
        fd_button.top = new FormAttachment(txtAccountId, 12);
        fd_button.left = new FormAttachment(txtGroupKey, 0, SWT.LEFT);
        notifyButton.setLayoutData(fd_button);

        Label lblNotifyDesc = new Label(container, SWT.NONE);
        FormData fd_lblNotifyDesc = new FormData();
        fd_lblNotifyDesc.bottom = new FormAttachment(notifyButton, 0, SWT.BOTTOM);
        fd_lblNotifyDesc.left = new FormAttachment(notifyButton, 12);
        lblNotifyDesc.setLayoutData(fd_lblNotifyDesc);
        String messageKey_lblNotifyDesc = "ReviewerConfig.label.notifyDesc";
        lblNotifyDesc.setText(ResourceI18n.get(messageKey_lblNotifyDesc));

        // Runs last because init writes into every text field and the checkbox, which would still
        // be null before this point.
        init();
        return container;
    }

    private void init() {
        // New reviewers start with notify switched on. In edit mode setReviewObject then replaces
        // this with the stored value.
        notifyButton.setSelection(true);
        txtReviewer.forceFocus();
        txtGroupKey.setText(ReviewPlugin.getDefault().getDefaultGroupKey());

        // Reads the flag that the page's button or double-click handler set just before opening
        // this dialog.
        if (!ReviewerConfigPage.getInstance().isCreateAction()) {
            Reviewer reviewer = ReviewerConfigPage.getInstance().getSelectedReviewer();
            setReviewObject(reviewer);
        }
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Does nothing when reviewer is null. In that case reviewerId stays 0, so saving an edit with
     * no row selected adds a new reviewer. A null or empty account id shows as "". getIsNotify
     * must not be null, since equals is called on it. Only "1" ticks the box.
     */
    public void setReviewObject(Reviewer reviewer) {

        if (reviewer != null) {
            reviewerId = reviewer.getReviewerId();
            txtReviewer.setText(reviewer.getReviewerName());
            txtAccountId.setText(StringUtil.isEmpty(reviewer.getAccountId()) ? "" : reviewer.getAccountId());
            notifyButton.setSelection(reviewer.getIsNotify().equals("1"));
        }
    }

    /**
     * Returns null after showing an error when the name is empty, or when notify is ticked but the
     * account id is empty. For example, name "x" with notify ticked and a blank account id gives
     * the notify error and null. Otherwise it builds a fresh Reviewer carrying the current
     * reviewerId and the notify value "1" or "0".
     */
    public Reviewer getReviewer() {

        if (StringUtil.isEmpty(txtReviewer.getText())) {
            String messageKey = "ReviewerConfig.reviewer.empty";
            DialogManager.openErrorDialog("", messageKey);
            return null;
        }
        if (notifyButton.getSelection() && StringUtil.isEmpty(txtAccountId.getText())) {
            String messageKey = "ReviewerConfig.reviewer.notify";
            DialogManager.openErrorDialog("", messageKey);
            return null;
        }

        Reviewer reviewer = new Reviewer();
        reviewer.setReviewerId(reviewerId);
        reviewer.setReviewerName(txtReviewer.getText());
        reviewer.setGroupKey(txtGroupKey.getText());
        reviewer.setAccountId(txtAccountId.getText());
        reviewer.setIsNotify(notifyButton.getSelection() ? "1" : "0");
        return reviewer;
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // A fixed starting size of 420 by 260 pixels, which the layout offsets in createDialogArea
        // are sized against.
        return new Point(420, 260);
    }

    /**
     * Set the dialog title and icon.
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(ResourceI18n.get("ReviewerConfig.form.title"));
        // createImage allocates a new image for each shell, so the listener on the next line frees
        // it when the shell is disposed.
        shell.setImage(ReviewPlugin.getImageDescriptor("icons/tala.gif").createImage());
        shell.addDisposeListener(e -> shell.getImage().dispose());

    }

    /**
     * A null result returns without calling super.okPressed, so the dialog stays open for the user
     * to correct the fields.
     */
    @Override
    protected void okPressed() {
        Reviewer reviewer = getReviewer();
        if (reviewer == null) {
            return;
        }

        // If the add or update fails, an error is shown, but the dialog still closes with OK, so
        // the page refreshes anyway.
        if (reviewerId > 0) {
            if (!ReviewerHandler.getInstance().updateReviewer(reviewer)) {
                String messageKey = "ReviewerConfig.reviewer.updateError";
                DialogManager.openErrorDialog(null, messageKey);
            }
        } else {
            if (!ReviewerHandler.getInstance().addReviewer(reviewer)) {
                String messageKey = "ReviewerConfig.reviewer.addError";
                DialogManager.openErrorDialog(null, messageKey);
            }
        }
        super.okPressed();
    }

}
