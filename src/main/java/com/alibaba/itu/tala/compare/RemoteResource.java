/*
 * Represents one file at one repository revision as a side of a comparison. The name and type come
 * from the last segment of the url. The first getContents fetches the bytes through
 * RepoClientService and keeps them in data, so later calls return new streams over the same bytes
 * without fetching again.
 */
package com.alibaba.itu.tala.compare;

import com.alibaba.itu.tala.repo.RepoClientService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * 源库中指定版本的文件，内容在第一次读取时从源库获取
 */
public class RemoteResource implements IResource {

    private String url; // 文件全路径

    private long revision; // 版本

    /**
     * Stays null until the first getContents call.
     */
    private byte[] data; // 该版本的文件内容

    public RemoteResource(String url, long revision) {
        this.url = url;
        this.revision = revision;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public long getRevision() {
        return revision;
    }

    /**
     * 文件名加版本，例如 Main.java r5
     */
    @Override
    public String getName() {
        return new StringBuilder(getFileName()).append(" r").append(revision).toString();
    }

    @Override
    public Image getImage() {
        return CompareUI.getImage(getType());
    }

    /**
     * 文件后缀，没有后缀时按文本处理
     */
    @Override
    public String getType() {
        String fileName = getFileName();
        int index = fileName.lastIndexOf('.');
        // For example, "Makefile" has no dot and "a." ends with one, so both are text, while
        // "Main.java" gives "java".
        if (index == -1 || index == fileName.length() - 1) {
            return TEXT_TYPE;
        }
        return fileName.substring(index + 1);
    }

    @Override
    public InputStream getContents() throws CoreException {
        if (data == null) {
            data = RepoClientService.getInstance().getData(url, revision);
        }
        return new ByteArrayInputStream(data);
    }

    private String getFileName() {
        if (url == null) {
            return "";
        }
        // When the url has no '/', lastIndexOf gives -1, so the whole url becomes the file name.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
