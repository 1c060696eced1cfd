/*
 * Single shared entry point for repository queries: it holds one IRepoService, created as an
 * SvnServiceImpl when the class initializes, and turns project or URL arguments into calls on it.
 * File content is fetched by splitting a target URL into the repository root and the path below
 * it, and history is read over the whole revision range and optionally narrowed by author. Failed
 * info lookups are logged and answered with null rather than thrown.
 */
package com.alibaba.itu.tala.repo;

import com.alibaba.itu.tala.model.ProjectInfo;
import com.alibaba.itu.tala.repo.svn.SvnServiceImpl;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class RepoClientService {

    public IRepoService repoService = null;

    private static RepoClientService instance = new RepoClientService();

    private static TalaLogger log = TalaLogger.getLogger();

    public static RepoClientService getInstance() {
        return instance;
    }

    private RepoClientService() {
        repoService = new SvnServiceImpl();
    }

    /**
     * 
     * @param info 项目信息
     * @param author 人名
     * @return 提交历史，支持过滤人名
     */
    public List<LogEntry> getHistoryList(ProjectInfo info, String author) {
        List<LogEntry> list = this.getHistoryList(info);

        // 挑出来提交人是该author的版本
        if (list == null || list.isEmpty()) {
            return list;
        }
        if (StringUtil.isEmpty(author)) {
            return list;
        }
        // Keeps only entries whose author equals the given name exactly, in history order; a null
        // or empty list, or an empty author, returns the unfiltered result as is.
        List<LogEntry> historylist = new ArrayList<LogEntry>();
        for (LogEntry e : list) {
            if (!author.equals(e.getAuthor())) {
                continue;
            }
            historylist.add(e);
        }

        return historylist;
    }

    public List<LogEntry> getHistoryList(ProjectInfo info) {
        return repoService.history(info.getTargetUrl(), 0, SVNRevision.HEAD.getNumber());
    }

    /**
     * 获取指定revision时的二进制数据
     * 
     * @param targetUrl
     * @param revision
     * @return 二进制数据
     */
    public byte[] getData(String targetUrl, long revision) {
        String repoRootUrl = getRepoRootUrl(targetUrl);
        // The repository root comes from an info lookup on the same URL; if that lookup fails the
        // root is null and getShortUrl passes targetUrl through unchanged.
        return repoService.getData(repoRootUrl, getShortUrl(targetUrl, repoRootUrl), revision);
    }

    /**
     * 
     * @param targetUrl url地址
     * @param revision 该url指定的revision
     * @param encoding 希望以什么编码格式来获得此文件内容
     * @return 文件指定版本编码转化后的内容
     */
    public String getContent(String targetUrl, long revision, String encoding) {
        try {
            // An unknown encoding name is printed and yields null.
            return new String(getData(targetUrl, revision), encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getShortUrl(String targetUrl, String repoRootUrl) {
        if (targetUrl != null && repoRootUrl != null && targetUrl.indexOf(repoRootUrl) == 0) {
            return targetUrl.substring(repoRootUrl.length() + 1);
        }

        return targetUrl;
    }

    /**
     * @return 源库根地址
     */
    public String getRepoRootUrl(String targetUrl) {

        try {
            // Any exception from the info call or URL conversion is logged with the URL and turns
            // into null, as does a missing info.
            SVNInfo info = repoService.infoForUrl(targetUrl);
            if (info == null) {
                return null;
            }

            return info.getRepositoryRootURL().toString();
        } catch (Exception e) {
            log.error(new StringBuilder("Get repo root url error. ").append(targetUrl).toString(), e);
        }

        return null;
    }

    public String getUrl(String targetPath) {

        HistoryEntry verInfo = getResourceInfo(targetPath);

        if (verInfo != null) {
            return verInfo.getFullUrl();
        }

        return null;
    }

    /**
     * @return 该file的版本信息
     */
    public HistoryEntry getResourceInfo(String targetPath) {

        if (StringUtil.isEmpty(targetPath)) {
            log.warning("get resource info error, the target path can't be empty.");
            return null;
        }

        try {
            SVNInfo info = repoService.info(targetPath);
            if (info == null) {
                return null;
            }
            // Only fullUrl and pathInProject are filled, with pathInProject holding the local
            // target path as passed; getUrl reads just the URL back.
            HistoryEntry versionInfo = new HistoryEntry();
            versionInfo.setFullUrl(info.getURL().toString());
            versionInfo.setPathInProject(targetPath);
            return versionInfo;
        } catch (Exception e) {
            log.error(new StringBuilder("Get resource version info error with ").append(targetPath).toString(), e);
            return null;
        }
    }
}
