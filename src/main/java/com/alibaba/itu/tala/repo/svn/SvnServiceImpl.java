/*
 * Reads a Subversion repository through SVNKit, both for local working-copy items (info, status)
 * and for repository URLs (info by URL, file content at a revision, log history). Working-copy
 * calls go through a lazily built client manager, while getData and history open a repository
 * session with initRepository. One authentication manager is shared by both paths: it is built
 * once from the default configuration directory, with a prompt-based provider and a credential
 * storage that is either set on the instance or a static one shared under a lock on
 * SVNClientImpl.class. getData leaves its session open until the next initRepository, but history
 * closes it in a finally block. Failures are logged and returned as null or an empty array rather
 * than thrown.
 */
package com.alibaba.itu.tala.repo.svn;

import com.alibaba.itu.tala.repo.IRepoService;
import com.alibaba.itu.tala.repo.LogEntry;
import com.alibaba.itu.tala.ui.authentication.PromptUserPasswordProvider;
import com.alibaba.itu.tala.util.TalaLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tigris.subversion.javahl.PromptUserPassword;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.javahl.JavaHLAuthenticationStorage;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * svn仓库访问实现类
 */
public class SvnServiceImpl implements IRepoService {
    /**
     * The client manager and auth manager are created once and reused, while repository is
     * closed and replaced on every initRepository call.
     */
    private SVNClientManager manager       = null;
    /**
     * Session of the latest initRepository call; getData leaves it open, and history closes it and
     * sets it to null.
     */
    private SVNRepository    repository    = null;
    /**
     * Built by getAuthManager on first use; initRepository reassigns it from getAuthManager, which
     * returns the same instance once it exists.
     */
    private ISVNAuthenticationManager authManager = null;
    /**
     * Assigned in the constructor; getAuthManager wraps it in a JavaHLAuthenticationProvider when
     * the auth manager is first built.
     */
    private PromptUserPassword      prompt;
    /**
     * Per-instance credential storage; when set, it takes precedence over the shared static
     * storage.
     */
    private ISVNAuthenticationStorage authStorage;
    /**
     * Shared by all instances and read or written only while holding the SVNClientImpl.class lock.
     */
    private static  ISVNAuthenticationStorage ourAuthStorage;

    private final static TalaLogger logger = TalaLogger.getLogger();

    /**
     * DAVRepositoryFactory.setup registers http and https access, which
     * SVNRepositoryFactory.create in initRepository needs for such URLs.
     */
    public SvnServiceImpl() {
        // 初始化DAVRepository
        DAVRepositoryFactory.setup();
        //初始化promt
        prompt = new PromptUserPasswordProvider();
    }

     public boolean isVersionedDir(File targetDir) {
        return SVNWCUtil.isVersionedDirectory(targetDir);
    }

    @Override
    public SVNInfo info(String targetPath) {
        SVNInfo info;
        try {
            // Reads the local item at its WORKING revision; on failure the error is logged and
            // callers get null.
            info = getWCClient().doInfo(new File(targetPath), SVNRevision.WORKING);

        } catch (SVNException ex) {
            logger.warning("Get info error with target path: " + targetPath);
            logger.warning(ex.getMessage());
            return null;
        }

        return info;
    }

    @Override
    public SVNInfo infoForUrl(String targetUrl) {
        SVNInfo info;
        try {
            // The URL must be given in decoded form; HEAD is used as both peg and operative
            // revision, and any error gives null.
            info = getWCClient().doInfo(SVNURL.parseURIDecoded(targetUrl), SVNRevision.HEAD, SVNRevision.HEAD);

        } catch (SVNException ex) {
            logger.error("Get info error with target url: " + targetUrl, ex);
            return null;
        }

        return info;
    }

    /**
     * 获得文件内容
     */
    public byte[] getData(String repoUrl, String filePath, long svnRevision) {
        try {
            initRepository(repoUrl);
            SVNProperties fileProperties = new SVNProperties();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A directory or a missing path at that revision both give an empty array, the same
            // result as an empty file.
            SVNNodeKind nodeKind = repository.checkPath(filePath, svnRevision);

            if (nodeKind == SVNNodeKind.DIR || nodeKind == SVNNodeKind.NONE) {
                return new byte[0];
            } else {
                // If getFile fails, the error is logged and an empty array is returned, not the
                // bytes written before the failure.
                try {
                    repository.getFile(filePath, svnRevision, fileProperties, baos);
                } catch (Exception e) {
                    logger.error("svn get file data error: ", e);
                    return new byte[0];
                }
            }
            return baos.toByteArray();
        } catch (Exception e) {
            // Reached when initRepository or checkPath fails.
            logger.error("svn get file data error!", e);
            return new byte[0];
        }

    }

    /**
     * 用于获取文件历史
     */
    public List<LogEntry> history(String targetUrl, long startRevision,
                                  long endRevision) {

        List<LogEntry> historyList = new ArrayList<LogEntry>();

        try {
            initRepository(targetUrl);

            LogEntry newEntry = null;
            // The empty path means the location of targetUrl itself; changed paths are requested
            // and strict-node mode is on, and the null handler makes log return the entries as a
            // collection.
            Collection<SVNLogEntry> logEntries = repository.log(new String[]{""}, null, startRevision, endRevision, true, true);
            for (SVNLogEntry entry : logEntries) {
                newEntry = new LogEntry();
                newEntry.setAuthor(entry.getAuthor());
                newEntry.setRevision(entry.getRevision());
                newEntry.setDate(entry.getDate());
                newEntry.setMessage(entry.getMessage());
                historyList.add(newEntry);

                // Each entry is added before this check, so revisions without changed paths still
                // appear with no ChangedPath.
                if (entry.getChangedPaths().isEmpty()) {
                    continue;
                }

                LogEntry.ChangedPath changedPath = null;
                Iterator<Map.Entry<String, SVNLogEntryPath>> itr = entry.getChangedPaths().entrySet().iterator();
                while (itr.hasNext()) {
                    SVNLogEntryPath pathEntry = itr.next().getValue();
                    // ChangedPath is an inner class, so each instance is created bound to the
                    // entry it belongs to.
                    changedPath = newEntry.new ChangedPath();
                    changedPath.setType(pathEntry.getType());
                    changedPath.setPath(pathEntry.getPath());
                    // Copy source and revision are set only for paths that were copied.
                    if (pathEntry.getCopyPath() != null) {
                        changedPath.setCopyPath(pathEntry.getCopyPath());
                        changedPath.setCopyRevision(pathEntry.getCopyRevision());
                    }
                    newEntry.addChangedPath(changedPath);
                }
            }
        } catch (SVNException e) {
            logger.error("svn get history error!" + targetUrl, e);
            // The caller gets null rather than the entries read so far; the finally block still
            // closes the session.
            return null;
        } finally {
            // Runs on success and failure, so after history the session is closed and the field
            // is null until the next initRepository.
            if (repository != null) {
                repository.closeSession();
            }
            repository = null;
        }
        return historyList;
    }

    public SVNStatus status(String localPath) {
        SVNStatus status;
        try {
            // The false flag makes this a local-only status check with no repository contact;
            // errors give null.
            status = getStatusClient().doStatus(new File(localPath), false);
        } catch (SVNException e) {
            logger.error("svn get file status error! target path:"+localPath, e);
            return null;
        }

        return status;
    }

    /**
     * Building the manager also builds the shared authentication manager on first use.
     */
    private SVNClientManager getClientManager() {
        if (manager == null) {
            manager = SVNClientManager.newInstance(SVNWCUtil
                    .createDefaultOptions(false), getAuthManager());
        }
        return manager;
    }

    private SVNStatusClient getStatusClient(){
        return getClientManager().getStatusClient();
    }

    private SVNWCClient getWCClient(){
        return getClientManager().getWCClient();
    }

    /**
     * getData and history call this first, so repository is never null when they use it.
     */
    private void initRepository(String targetUrl) throws SVNException {
        // the session of the previous call is closed before it is replaced
        if (repository != null) {
            repository.closeSession();
        }
        repository = SVNRepositoryFactory.create(SVNURL
                .parseURIDecoded(targetUrl));
        authManager = getAuthManager();
        repository.setAuthenticationManager(authManager);
    }

    /**
     * Built once; later setClientCredentialsStorage calls do not change the storage of an auth
     * manager that already exists.
     */
    private ISVNAuthenticationManager getAuthManager() {
        if (authManager == null) {
            File configDir = SVNWCUtil.getDefaultConfigurationDirectory();
            authManager = SVNWCUtil.createDefaultAuthenticationManager(configDir);
            if (prompt != null) {
                authManager.setAuthenticationProvider(new JavaHLAuthenticationProvider(prompt));
            } else {
                authManager.setAuthenticationProvider(null);
            }
            // The runtime storage can only be attached to the default implementation.
            if (authManager instanceof DefaultSVNAuthenticationManager)
                ((DefaultSVNAuthenticationManager) authManager).setRuntimeStorage(getClientCredentialsStorage());

        }
        return authManager;
    }

    /**
     * Creates the shared storage on first request.
     */
    public static ISVNAuthenticationStorage getRuntimeCredentialsStorage() {
        synchronized (SVNClientImpl.class) {
            if (ourAuthStorage == null)
                ourAuthStorage = new JavaHLAuthenticationStorage();
            return ourAuthStorage;
        }
    }

    public static void setRuntimeCredentialsStorage(ISVNAuthenticationStorage s) {
        synchronized (SVNClientImpl.class) {
            // A null argument resets the shared storage to a new JavaHLAuthenticationStorage
            // instead of clearing it.
            ourAuthStorage = s == null ? new JavaHLAuthenticationStorage() : s;
        }
    }

    /**
     * Returns the instance storage if set, otherwise the shared static one.
     */
    public ISVNAuthenticationStorage getClientCredentialsStorage() {
        if (authStorage != null)
            return authStorage;
        return getRuntimeCredentialsStorage();
    }

    public void setClientCredentialsStorage(ISVNAuthenticationStorage s) {
        authStorage = s;
    }

}
