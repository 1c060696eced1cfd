/*
 * Holds one changed file from repository history: its project, its repository-relative path
 * (shortUrl), its path inside the project, and the span of revisions in which it changed, plus the
 * author and date of the newest one. Identity rests only on shortUrl, pathInProject and
 * projectName, so list lookups treat two entries for the same file as one, while setRevision grows
 * the span. Natural ordering puts the highest lastRevision first.
 */
package com.alibaba.itu.tala.repo;

import com.alibaba.itu.tala.ui.view.history.CustomProjectHandler;
import com.alibaba.itu.tala.util.StringUtil;

import java.io.File;
import java.util.Date;

public class HistoryEntry implements Comparable<HistoryEntry> {

    private String projectName; // 项目名称 

    private String shortUrl; // 文件的short地址，也就是该文件相对于源库根的路径, 例如/trunk/app/xxx.py

    private String fullUrl; // 文件全路径, 例如http://svn.example/repos/xxx/trunk/app/xxx.py

    private String pathInProject; // 文件在项目中的路径，例如：/xxx.py

    private String targetPath; // 目标地址

    private String changedAuthor; // 该版本的提交人

    private Date changedDate; // submission date when last change the file

    /**
     * Together with startRevision, set only through setRevision, where 0 stands for not yet set.
     */
    private long lastRevision; // 最后一次提交版本

    private long startRevision; // 第一次提交版本

    private long addRevision; // added时的版本号

    public HistoryEntry() {
    }

    public HistoryEntry(String projectName, String shortUrl, String pathInProject) {
        this.projectName = projectName;
        this.shortUrl = shortUrl;
        this.pathInProject = pathInProject;
    }

    public boolean isCustomProject() {
        return CustomProjectHandler.isCustomProject(projectName);
    }

    public boolean isValid() {
        return true;
    }

    /**
     * 判断在文件在本地是否存在
     * 
     * @param projectDir
     * @return true if a file
     */
    public boolean isFile(String projectDir) {
        if (StringUtil.isEmpty(projectDir) || StringUtil.isEmpty(pathInProject)) {
            return false;
        }

        // Paths are joined by plain concatenation, so pathInProject must carry its own leading
        // separator, e.g. /work/app plus /xxx.py gives /work/app/xxx.py; a missing path or a
        // directory gives false.
        File f = new File(projectDir.concat(pathInProject));
        return f != null ? f.isFile() : false;
    }

    /**
     * 转换路径为业务所需要根路径为项目名的格式，例如：/a/b/c.sql => /app/a/b/c.sql
     * 
     * @return 转换后的路径
     */
    public String getPathOfProject() {
        return new StringBuilder("/").append(projectName).append(pathInProject).toString();
    }

    /**
     * 获取文件名
     * 
     * @return 文件名
     */
    public String getFileName() {
        if (StringUtil.isEmpty(shortUrl)) {
            return "";
        }
        // Only the part after the last slash is kept, e.g. /trunk/app/xxx.py gives xxx.py; a
        // shortUrl with no slash, or one ending in a slash, gives an empty name.
        int charIndex = shortUrl.lastIndexOf("/");
        if (charIndex != -1) {
            return shortUrl.substring(charIndex + 1);
        }
        return "";
    }

    /**
     * 比较版本，按照降序排列
     * 
     * @return 比较结果
     */
    @Override
    public int compareTo(HistoryEntry o) {
        // Arguments are swapped so larger revisions sort first: lastRevision 9 comes before 5, and
        // equal revisions compare as 0.
        return Long.compare(o.getLastRevision(), this.getLastRevision());
    }

    public void setRevision(long revision) {
        // Widens the span rather than overwriting it, with 0 treated as unset: calls with 7, then
        // 3, then 9 leave startRevision 3 and lastRevision 9, and a revision inside the span
        // changes nothing.
        if (startRevision == 0 || startRevision > revision) startRevision = revision;
        if (lastRevision == 0 || lastRevision < revision) lastRevision = revision;
    }

    /**
     * @return the shortUrl
     */
    public String getShortUrl() {
        return shortUrl;
    }

    /**
     * @param shortUrl the shortUrl to set
     */
    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    /**
     * @return the pathInProject
     */
    public String getPathInProject() {
        return pathInProject;
    }

    /**
     * @param pathInProject the pathInProject to set
     */
    public void setPathInProject(String pathInProject) {
        this.pathInProject = pathInProject;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @param projectName the projectName to set
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the concatenation of shortUrl, pathInProject and projectName with the
        // multiply-by-31 scheme String uses, so entries that equals treats as equal hash alike;
        // int overflow just wraps.
        String str = new String(shortUrl).concat(pathInProject).concat(projectName);
        int h = 0;
        for (int i = 0; i < str.length(); i++) {
            h = h * 31 + str.charAt(i);
        }
        return h;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HistoryEntry)) return false;

        HistoryEntry info = (HistoryEntry) obj;
        // Matches on the three identity fields only; revisions, author, date and URLs are ignored,
        // which lets RepoHistoryService find an existing entry for a path with indexOf.
        if (equals(shortUrl, info.getShortUrl()) && equals(pathInProject, info.getPathInProject()) && equals(projectName, info.getProjectName())) return true;

        return false;
    }

    private boolean equals(String str1, String str2) {
        // Two nulls match; a null against a non-null never does.
        if ((str1 == null && str2 == null) || (str1 != null && str1.equals(str2))) return true;
        return false;
    }

    /**
     * @return the changedDate
     */
    public Date getChangedDate() {
        return changedDate;
    }

    /**
     * @param changedDate the changedDate to set
     */
    public void setChangedDate(Date changedDate) {
        this.changedDate = changedDate;
    }

    /**
     * @return the lastRevision
     */
    public long getLastRevision() {
        return lastRevision;
    }

    /**
     * @return the changedAuthor
     */
    public String getChangedAuthor() {
        return changedAuthor;
    }

    /**
     * @param changedAuthor the changedAuthor to set
     */
    public void setChangedAuthor(String changedAuthor) {
        this.changedAuthor = changedAuthor;
    }

    /**
     * @return the startRevision
     */
    public long getStartRevision() {
        return startRevision;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public long getAddRevision() {
        return addRevision;
    }

    public void setAddRevision(long addRevision) {
        this.addRevision = addRevision;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
}
