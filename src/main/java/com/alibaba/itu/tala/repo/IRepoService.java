package com.alibaba.itu.tala.repo;

import java.io.File;
import java.util.List;

import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNStatus;

public interface IRepoService {

    /**
     * 获取指定版本的源库数据
     * 
     * @param repoRootUrl 源库根地址
     * @param shortUrl short地址
     * @param revision 版本
     * @return 源库数据
     */
    byte[] getData(String repoRootUrl, String shortUrl, long revision);

    /**
     * 获取文件的SVN状态
     * 
     * @param path 文件地址
     * @return SVNStatus
     */
    SVNStatus status(String path);

    /**
     * @param url 源库地址
     * @param startRevision 开始版本
     * @param endRevision 结束版本
     * @return 更改列表
     */
    List<LogEntry> history(String url, long startRevision, long endRevision);

    /**
     * Takes a local working-copy path; infoForUrl takes a repository URL, which is how the
     * repository root is read.
     */
    SVNInfo info(String targetPath);

    SVNInfo infoForUrl(String targetUrl);

    public boolean isVersionedDir(File localDir);
}
