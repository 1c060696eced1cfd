/*
 * Shows a modal window that asks for an account name, checks it locally and leaves the result in
 * the static aoneAccount. Callers build the dialog first and then call checkUser. Constructing the
 * dialog blocks until the window closes. checkUser sends the name to the server through
 * AoneTaskService.loginAone with an empty password. Only when the server accepts it does the name
 * go into the ReviewerDefault preference. That preference prefills the next dialog and is what the
 * cancel button checks before clearing TaskViewerAction.hasLogin.
 */
package com.alibaba.itu.tala.ui.view.task;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.service.AoneTaskService;
import com.alibaba.itu.tala.util.AOneI18n;
import com.alibaba.itu.tala.util.StringUtil;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("deprecation")
public class AOneLoginDialog {
    private Label lblAoneAccount;
    /**
     * Read by getDlgInfo on Enter or confirm. It is created in initDialog before either listener
     * is attached, so it is never null when read.
     */
    private Text txtAoneAccount;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Carries the result out of the dialog. getDlgInfo sets it, cancel clears it, and checkUser
     * reads it. Closing the window leaves it unchanged.
     */
    public static String aoneAccount = "";

    public AOneLoginDialog(String previousUser) {
        initDialog(previousUser);
    }

    /**
     * Runs its own event loop until the shell is disposed, so the constructor returns only after
     * confirm, cancel or close.
     */
    private void initDialog(String previousUser) {

        // The same display builds the shell and runs the event loop at the end of this method.
        final Display display = Display.getDefault();

        // SYSTEM_MODAL blocks input to other windows while the dialog is open.
        final Shell parent = new Shell(display, SWT.CLOSE | SWT.SYSTEM_MODAL);

        // The size is set before getBounds, so the centring below uses 388 by 222 and not the
        // default size.
        parent.setSize(388, 222);
        Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
        Rectangle shellBounds = parent.getBounds();
        // Centres on the primary monitor: on a 1920-wide screen, (1920 - 388) >> 1 = 766.
        int x = displayBounds.x + ((displayBounds.width - shellBounds.width) >> 1);
        // Same rule vertically: on a 1080-high screen, (1080 - 222) >> 1 = 429.
        int y = displayBounds.y + ((displayBounds.height - shellBounds.height) >> 1);
        parent.setLocation(x, y);
        parent.setText(AOneI18n.getString("TaskView.dialog.login.title"));
        parent.setLayout(new FormLayout());
        lblAoneAccount = new Label(parent, SWT.NONE);
        FormData fd_uName = new FormData();
        // The label is the anchor of the form, 50 px from the top and 35 from the left. The field,
        // tip and buttons attach to it directly or through each other, so moving it moves them
        // all.
        fd_uName.top = new FormAttachment(0, 50);
        fd_uName.left = new FormAttachment(0, 35);
        lblAoneAccount.setLayoutData(fd_uName);
        lblAoneAccount.setText(AOneI18n.getString("TaskView.dialog.login.name"));

        txtAoneAccount = new Text(parent, SWT.BORDER);
        FormData fd_nameT = new FormData();
        // Raising the field 3 px over the label's top lines up their text. Its right edge stays 30
        // px inside the shell's right side, so the field fills the remaining width.
        fd_nameT.top = new FormAttachment(lblAoneAccount, -3, SWT.TOP);
        fd_nameT.left = new FormAttachment(lblAoneAccount, 16);
        fd_nameT.right = new FormAttachment(100, -30);
        txtAoneAccount.setLayoutData(fd_nameT);
        // Prefills the last name the server accepted, or an empty string when none has been saved.
        txtAoneAccount.setText(getDefaultReviewer());
        txtAoneAccount.setFocus();
        // Puts the caret after the prefilled name.
        txtAoneAccount.setSelection(txtAoneAccount.getText().length());
        // Enter submits exactly as the confirm button does.
        txtAoneAccount.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent ke) {
                if (ke.keyCode == SWT.CR) {
                    getDlgInfo(parent);
                }
            }
            public void keyReleased(KeyEvent ke) {

            }
        });

        //Tips
        Canvas canvas = new Canvas(parent, SWT.NONE);
        FormData fd_canvas = new FormData();
        fd_canvas.height = 16;
        fd_canvas.width = 16;
        // The 16 by 16 tip icon sits 10 px under the text field, left-aligned with it.
        fd_canvas.top = new FormAttachment(txtAoneAccount, 10, SWT.BOTTOM);
        fd_canvas.left = new FormAttachment(txtAoneAccount, 0, SWT.LEFT);
        canvas.setLayoutData(fd_canvas);
        final Image tipImage = ReviewPlugin.getImageDescriptor("icons/tips.png")
                .createImage();
        // The image is created by this code, so it is disposed together with the canvas to release
        // its native resource.
        canvas.addDisposeListener(e -> tipImage.dispose());
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                if (tipImage != null) {
                    event.gc.drawImage(tipImage, 0, 0);
                }
            }
        });
        // The tip text starts 5 px right of the icon, level with its top.
        Label lblTypeTips = new Label(parent, SWT.NONE);
        lblTypeTips.setText(AOneI18n.getString("TaskView.dialog.login.tips"));
        FormData fd_lblTypeTips = new FormData();
        fd_lblTypeTips.left = new FormAttachment(canvas, 5);
        fd_lblTypeTips.top = new FormAttachment(canvas, 0, SWT.TOP);
        lblTypeTips.setLayoutData(fd_lblTypeTips);

        final String login = "TaskView.dialog.login.confirmButton";
        confirmButton = new Button(parent, SWT.WRAP);

        FormData fd_confirmButton = new FormData();
        fd_confirmButton.top = new FormAttachment(txtAoneAccount, 50);
        // Cancel sits 2 px to the right of this 80 px button. The pair therefore ends 187 - 80 - 2
        // = 105 px from the right edge of the client area.
        fd_confirmButton.right = new FormAttachment(100, -187);
        fd_confirmButton.width = 80;
        confirmButton.setLayoutData(fd_confirmButton);
        confirmButton.setText(AOneI18n.getString(login));
        confirmButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {

                getDlgInfo(parent);
            }
        });
        final String cancel = "TaskView.dialog.login.cancelButton";
        cancelButton = new Button(parent, SWT.NONE);
        FormData fd_cancelButton = new FormData();
        // Cancel shares confirm's top, so the two buttons stay on one row.
        fd_cancelButton.top = new FormAttachment(confirmButton, 0, SWT.TOP);
        fd_cancelButton.left = new FormAttachment(confirmButton, 2);
        fd_cancelButton.width = 80;
        cancelButton.setLayoutData(fd_cancelButton);
        cancelButton.setText(AOneI18n.getString(cancel));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // When no reviewer is saved, cancelling also clears TaskViewerAction.hasLogin.
                if (StringUtil.isEmpty(getDefaultReviewer()))
                    TaskViewerAction.hasLogin = false;
                // An empty name makes checkUser return false at once, with no server request.
                aoneAccount = "";
                parent.dispose();
            }
        });

        parent.layout();
        parent.open();
        // A local event loop: it dispatches events until one of the handlers disposes the shell,
        // and sleeps when the queue is empty.
        while (!parent.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

    }

    /**
     * Shared by the Enter key and the confirm button. Invalid input shows an error and keeps the
     * shell open. Only valid input disposes it, with aoneAccount still holding the typed name.
     */
    private void getDlgInfo(final Shell parent) {
        // The text is stored before it is checked. After a rejected entry the static holds the bad
        // text until the user confirms again or cancels.
        aoneAccount = txtAoneAccount.getText();
        if (StringUtil.isEmpty(aoneAccount)) {
            String titleKey = "TaskView.dialog.confirm.title";
            String messageKey = "TaskView.dialog.confirm.empty";
            MessageDialog.openError(ReviewPlugin.getShell(), AOneI18n.getString(titleKey),
                    AOneI18n.getString(messageKey));
            // Brings the still-open shell back to the front after the error box, so the user can
            // edit the name.
            parent.open();
            return;
        }
        // Only letters, digits, dot and underscore are accepted.
        if (!aoneAccount.matches("[a-zA-Z0-9._]+")) {
            String titleKey = "TaskView.dialog.confirm.title";
            String messageKey = "TaskView.dialog.login.tips";
            MessageDialog.openError(ReviewPlugin.getShell(), AOneI18n.getString(titleKey),
                    AOneI18n.getString(messageKey));
            parent.open();
            return;
        }
        // Disposing ends the loop in initDialog, which lets the constructor return to the caller.
        parent.dispose();
    }

    private String getDefaultReviewer() {
        IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
        // IPreferenceStore.getString gives an empty string for a key never set, so the first
        // dialog starts blank.
        return store.getString("ReviewerDefault");
    }

    /**
     * Stores aoneAccount as ReviewerDefault only after the server accepts it. That value prefills
     * the next dialog and decides what cancel does.
     */
    public static boolean checkUser() {
        // An empty value means the dialog was cancelled or never confirmed.
        if (StringUtil.isEmpty(aoneAccount)) {
            return false;
        }
        // Only the account name is checked. A failed request or a reply that is not JSON counts as
        // a rejection here.
        if (AoneTaskService.loginAone(aoneAccount, "")) {
            //Save to preferenceStore 
            IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
            store.setValue("ReviewerDefault", aoneAccount);
            return true;
        } else {
            // A rejection keeps aoneAccount and the stored default unchanged and shows the same
            // error whatever the cause.
            String titleKey = "TaskView.dialog.confirm.title";
            String messageKey = "TaskView.dialog.confirm.namePasswordError";
            MessageDialog.openError(ReviewPlugin.getShell(), AOneI18n.getString(titleKey),
                    AOneI18n.getString(messageKey));
            return false;
        }
    }
}
