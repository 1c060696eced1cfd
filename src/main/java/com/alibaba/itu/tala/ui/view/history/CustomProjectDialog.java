/*
 * A dialog that takes a branch URL, derives a project name from its last path segment and
 * registers that project. Each edit of the branch field calls modifyText, which runs verifyText.
 * verifyText either shows the tip icon and an error message, or hides them and fills the read-only
 * project field. On OK, okPressed validates again and prefixes the name with
 * CustomProjectHandler.PROJECT_PREFIX. It rejects a name already held by CustomProjectHandler;
 * otherwise it adds the project to HistoryListView, stores name to branch and closes.
 */
package com.alibaba.itu.tala.ui.view.history;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Class CustomProjectDialog.
 */
public class CustomProjectDialog extends Dialog implements ModifyListener {

    /** The txt project name. */
    private Text txtProjectName;

    /** The txt svn branch. */
    private Text txtSvnBranch;

    /** The lbl message. */
    private Label lblMessage;

    /** The canvas. */
    private Canvas canvas;

    /**
     * Instantiates a new custom project dialog.
     * 
     * @param parentShell
     *            the parent shell
     */
    protected CustomProjectDialog(Shell parentShell) {
        super(parentShell);
        // The shell style is replaced by SWT.DIALOG_TRIM alone, so the dialog gets a title bar and
        // close box but no resize border.
        setShellStyle(SWT.DIALOG_TRIM);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        FormLayout layout = new FormLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        container.setLayout(layout);

        Label lblSvnBranch = new Label(container, SWT.NONE);
        FormData fd_lblSvnBranch = new FormData();
        // The branch label sits 20 px from the top and 15 px from the left; every other control is
        // placed relative to it.
        fd_lblSvnBranch.top = new FormAttachment(0, 20);
        fd_lblSvnBranch.left = new FormAttachment(0, 15);
        lblSvnBranch.setLayoutData(fd_lblSvnBranch);
        lblSvnBranch.setText(ResourceI18n.get("CustomProject.label.branch"));

        txtSvnBranch = new Text(container, SWT.BORDER);
        FormData fd_txtSvnBranch = new FormData();
        fd_txtSvnBranch.right = new FormAttachment(100, -15);
        // The field's top is 3 px above the label's top so the bordered text box lines up with the
        // label text, and it stretches to 15 px short of the right edge.
        fd_txtSvnBranch.top = new FormAttachment(lblSvnBranch, -3, SWT.TOP);
        fd_txtSvnBranch.left = new FormAttachment(lblSvnBranch, 20);
        txtSvnBranch.setLayoutData(fd_txtSvnBranch);
        // Only the branch field is listened to; the project field is filled by verifyText, so
        // setting its text does not trigger validation again.
        txtSvnBranch.addModifyListener(this);

        Label lblProjectName = new Label(container, SWT.NONE);
        FormData fd_lblProjectName = new FormData();
        fd_lblProjectName.left = new FormAttachment(lblSvnBranch, 0, SWT.LEFT);
        fd_lblProjectName.top = new FormAttachment(lblSvnBranch, 26, SWT.NONE);
        lblProjectName.setLayoutData(fd_lblProjectName);
        lblProjectName.setText(ResourceI18n.get("CustomProject.label.prject"));

        txtProjectName = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        FormData fd_txtProjectName = new FormData();
        fd_txtProjectName.right = new FormAttachment(100, -15);
        fd_txtProjectName.top = new FormAttachment(lblProjectName, -3, SWT.TOP);
        // Left-aligning with the branch field keeps both inputs in one column whatever the widths
        // of the two localized labels.
        fd_txtProjectName.left = new FormAttachment(txtSvnBranch, 0, SWT.LEFT);
        txtProjectName.setLayoutData(fd_txtProjectName);
        canvas = new Canvas(container, SWT.NONE);
        // The 16x16 icon canvas and lblMessage form the error area; both stay hidden until
        // verifyText or okPressed reports a problem.
        canvas.setVisible(false);
        FormData fd_canvas = new FormData();
        fd_canvas.height = 16;
        fd_canvas.width = 16;
        fd_canvas.top = new FormAttachment(txtProjectName, 10, SWT.BOTTOM);
        fd_canvas.left = new FormAttachment(txtProjectName, 0, SWT.LEFT);
        canvas.setLayoutData(fd_canvas);
        final Image tipImage = ReviewPlugin.getImageDescriptor("icons/tips.png").createImage();
        // The image is created here rather than shared, so it is disposed together with the canvas
        // to free the native resource.
        canvas.addDisposeListener(e -> tipImage.dispose());
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                if (tipImage != null) {
                    event.gc.drawImage(tipImage, 0, 0);
                }
            }
        });

        lblMessage = new Label(container, SWT.NONE);
        // The fixed width of 300 px keeps the label wide enough for later error texts, because
        // FormLayout would otherwise size it to this two-space placeholder.
        lblMessage.setText("  ");
        lblMessage.setVisible(false);
        FormData fd_lblMessage = new FormData();
        fd_lblMessage.left = new FormAttachment(canvas, 5);
        fd_lblMessage.top = new FormAttachment(canvas, 0, SWT.TOP);
        fd_lblMessage.width = 300;
        lblMessage.setLayoutData(fd_lblMessage);
        return container;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        String talaIcon = ResourceI18n.get("ReviewDialog.icon");
        shell.setImage(ReviewPlugin.getImageDescriptor(talaIcon).createImage());
        // The icon created just above is owned by this shell and is released when the shell is
        // disposed.
        shell.addDisposeListener(e -> shell.getImage().dispose());
        shell.setText("Custom Project");
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    @Override
    protected Point getInitialSize() {
        return new Point(448, 228);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#initializeBounds()
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        super.cancelPressed();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Validation runs again here because modifyText fires only on edits; an untouched, empty
        // branch field is caught at this point and the dialog stays open.
        if (!verifyText()) {
            return;
        }
        String branch = txtSvnBranch.getText().trim();
        String prjName = new StringBuilder(CustomProjectHandler.PROJECT_PREFIX).append(
                txtProjectName.getText().trim()).toString();
        // Duplicates are checked on the prefixed key, the same form stored by put below. The error
        // message quotes the bare name, and the dialog stays open for correction.
        if (CustomProjectHandler.containsKey(prjName)) {
            canvas.setVisible(true);
            lblMessage.setVisible(true);
            lblMessage.setText(ResourceI18n.get("CustomProject.error.projectExists",
                    txtProjectName.getText().trim()));
            return;
        }
        // add item to project list
        HistoryListView.getInstance().addProject(prjName);
        // put item into map
        CustomProjectHandler.put(prjName, branch);
        close();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events. ModifyEvent)
     */
    public void modifyText(ModifyEvent event) {
        // This keeps the project field and error area in step with every keystroke; the boolean
        // result is not needed here.
        verifyText();
    }

    /**
     * Verify text.
     * 
     * @return the boolean
     */
    private boolean verifyText() {
        String branch = txtSvnBranch.getText().trim();
        if (StringUtil.isEmpty(branch)) {
            canvas.setVisible(true);
            lblMessage.setVisible(true);
            lblMessage.setText(ResourceI18n.get("CustomProject.error.branchEmpty"));
            return false;
        } else if (!verifyUrl(branch)) {
            canvas.setVisible(true);
            lblMessage.setVisible(true);
            lblMessage.setText(ResourceI18n.get("CustomProject.error.branchInvalid"));
            return false;
        } else {
            canvas.setVisible(false);
            lblMessage.setVisible(false);
        }

        /* parse branch to get project */
        if (branch.endsWith("/")) {
            branch = branch.substring(0, branch.lastIndexOf('/'));
        }

        String prjName = branch.substring(branch.lastIndexOf('/') + 1);
        txtProjectName.setText(prjName);
        return true;
    }

    /**
     * Verify url.
     * 
     * @param url
     *            the url
     * @return true, if successful
     */
    private boolean verifyUrl(String url) {
        if (url != null && url.matches("[a-zA-z]+://[^\\s]*")) {
            return true;
        }
        return false;
    }
}
