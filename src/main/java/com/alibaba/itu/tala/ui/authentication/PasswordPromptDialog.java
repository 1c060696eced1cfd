/*
 * A modal JFace dialog that asks for the user name and password of an SVN realm. The constructor
 * takes the realm, a suggested user name and whether saving is allowed. createDialogArea lays out
 * a two-column grid of labels and fields and adds a save check box only when saving is allowed.
 * okPressed copies the entries into fields before the widgets go away, so the getters are read
 * after open() returns. After a cancel, getUsername gives the suggested name, getPassword gives ""
 * and isSave gives false.
 */
package com.alibaba.itu.tala.ui.authentication;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.util.ResourceI18n;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * SVN服务器要求认证时弹出的用户名密码输入框
 */
public class PasswordPromptDialog extends Dialog {

    private String realm;
    private String username;
    /**
     * Starts as "", so getPassword never returns null after a cancel.
     */
    private String password = "";
    private boolean maySave;
    /**
     * Becomes true only when OK is pressed with the box ticked.
     */
    private boolean save;

    private Text txtUsername;
    private Text txtPassword;
    private Button chkSave;

    public PasswordPromptDialog(Shell parentShell, String realm, String username, boolean maySave) {
        super(parentShell);
        this.realm = realm;
        this.username = username;
        this.maySave = maySave;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Two columns: each label on the left, its field on the right.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        container.setLayout(layout);

        Label lblRealm = new Label(container, SWT.NONE);
        lblRealm.setText(ResourceI18n.get("PasswordPromptDialog.label.realm"));
        Label txtRealm = new Label(container, SWT.NONE);
        txtRealm.setText(realm != null ? realm : "");
        txtRealm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label lblUsername = new Label(container, SWT.NONE);
        lblUsername.setText(ResourceI18n.get("PasswordPromptDialog.label.username"));
        txtUsername = new Text(container, SWT.BORDER);
        GridData gdUsername = new GridData(GridData.FILL_HORIZONTAL);
        // Gives the user name field a preferred width of 250 pixels; the password field fills the
        // same column.
        gdUsername.widthHint = 250;
        txtUsername.setLayoutData(gdUsername);
        txtUsername.setText(username != null ? username : "");

        Label lblPassword = new Label(container, SWT.NONE);
        lblPassword.setText(ResourceI18n.get("PasswordPromptDialog.label.password"));
        // SWT.PASSWORD masks the typed characters.
        txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
        txtPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // 只有允许保存认证信息时才显示“保存”选项
        if (maySave) {
            // The empty label fills the left cell, so the check box lands in the right column
            // under the fields.
            new Label(container, SWT.NONE);
            chkSave = new Button(container, SWT.CHECK);
            chkSave.setText(ResourceI18n.get("PasswordPromptDialog.label.save"));
        }

        // 已有用户名时直接输入密码
        if (txtUsername.getText().length() > 0) {
            txtPassword.setFocus();
        }
        return container;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        String talaIcon = ResourceI18n.get("ReviewDialog.icon");
        shell.setImage(ReviewPlugin.getImageDescriptor(talaIcon).createImage());
        shell.setText(ResourceI18n.get("PasswordPromptDialog.title"));
    }

    @Override
    protected void okPressed() {
        // 关闭后控件被销毁，先把输入保存下来
        username = txtUsername.getText().trim();
        password = txtPassword.getText();
        // chkSave is null when saving is not allowed, so save stays false in that case.
        save = chkSave != null && chkSave.getSelection();
        super.okPressed();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSave() {
        return save;
    }
}
