/*
 * Connects SVNKit's authentication callbacks to a javahl PromptUserPassword. For a password
 * request it suggests a user name, shows the prompt, and turns the answers into an
 * SVNPasswordAuthentication. Cancelling the prompt, or any other kind of request, yields null.
 * Server certificates are accepted without asking the user.
 */
package com.alibaba.itu.tala.repo.svn;

import org.tigris.subversion.javahl.PromptUserPassword;
import org.tigris.subversion.javahl.PromptUserPassword3;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;

/**
 * 服务器要求认证时，通过javahl的PromptUserPassword向用户询问用户名和密码
 */
public class JavaHLAuthenticationProvider implements ISVNAuthenticationProvider {

    private PromptUserPassword prompt;

    public JavaHLAuthenticationProvider(PromptUserPassword prompt) {
        this.prompt = prompt;
    }

    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm,
                                                         SVNErrorMessage errorMessage,
                                                         SVNAuthentication previousAuth,
                                                         boolean authMayBeStored) {
        // 只处理用户名密码方式，其他认证方式返回null（即取消）
        if (!ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            return null;
        }
        // 默认用户名：上次使用的用户名，否则取url中的用户名
        String userName = previousAuth != null ? previousAuth.getUserName() : null;
        if (userName == null && url != null) {
            userName = url.getUserInfo();
        }

        // Credentials are stored only when the server allows it and a PromptUserPassword3 user
        // ticked save; the plain prompt never stores them.
        boolean storageAllowed = false;
        if (prompt instanceof PromptUserPassword3) {
            PromptUserPassword3 prompt3 = (PromptUserPassword3) prompt;
            // authMayBeStored is passed on so the prompt can offer a save choice; a false result
            // means the user cancelled.
            if (!prompt3.prompt(realm, userName, authMayBeStored)) {
                return null;
            }
            storageAllowed = authMayBeStored && prompt3.userAllowedSave();
        } else if (!prompt.prompt(realm, userName)) {
            return null;
        }

        // A null password becomes an empty char array rather than failing.
        String password = prompt.getPassword();
        return SVNPasswordAuthentication.newInstance(prompt.getUsername(),
                password != null ? password.toCharArray() : new char[0], storageAllowed, url, false);
    }

    public int acceptServerAuthentication(SVNURL url, String realm, Object certificate, boolean resultMayBeStored) {
        // Each certificate is accepted for the current session only, never stored.
        return ACCEPTED_TEMPORARY;
    }
}
