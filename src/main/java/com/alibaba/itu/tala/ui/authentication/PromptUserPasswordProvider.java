/*
 * Answers SVNKit JavaHL credential callbacks for the plugin. The three-argument prompt is the only
 * callback that asks the user: it opens a username and password dialog on the SWT UI thread and
 * stores what was entered in fields. getUsername, getPassword and userAllowedSave then return
 * those fields. Every other callback returns a fixed refusal without asking.
 */
package com.alibaba.itu.tala.ui.authentication;

import com.alibaba.itu.tala.ReviewPlugin;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.tmatesoft.svn.core.javahl.PromptUserPasswordUser;

public class PromptUserPasswordProvider implements PromptUserPasswordUser {
    private String username;
    private String password;
    private boolean allowedSave;
    private String realm;
    private boolean maySave;
    private boolean rtnCode;



    public String askQuestion(final String realm, String question, boolean showAnswer,  boolean allowEmpty) {
        return null;
    }

    /**
     * The request is copied into fields so the anonymous Runnable can read it. syncExec blocks
     * until the dialog closes, so rtnCode is final by the return.
     */
    public boolean prompt(final String promptRealm, final String promptUsername, boolean promptMaySave) {
        // Reset so a cancelled dialog returns false. Username, password and save flag from an
        // earlier successful prompt are not cleared.
        rtnCode = false;
        username = promptUsername;
        realm = promptRealm;
        maySave = promptMaySave;
        final Display display = ReviewPlugin.getShell().getDisplay();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                PasswordPromptDialog dialog = new PasswordPromptDialog(display.getActiveShell(), realm, username, maySave);

                // Values are copied only on OK. On cancel, username stays as promptUsername.
                if (dialog.open() == Window.OK) {
                    username = dialog.getUsername();
                    password = dialog.getPassword();
                    allowedSave = dialog.isSave();
                    rtnCode = true;
                }
            }

        });
        return rtnCode;
    }

    @Override
    public boolean userAllowedSave() {
        return allowedSave;
    }

    /**
     * Returns 0 without showing anything to the user.
     */
    public int askTrustSSLServer(String info, boolean allowPermanently) {
        return 0;
    }

    public String askQuestion(String realm, String question, boolean showAnswer) {
        return null;
    }

    @Override
    public boolean askYesNo(String realm, String question, boolean yesIsDefault) {
        return false;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean prompt(String realm, String username) {
        return false;
    }

    @Override
    public boolean promptUser(String realm, String defaultUserName, boolean maySave) {
        return false;
    }
}
