/*
 * Holds the data of one commit's log: author, revision, date, message and the paths it changed.
 * All of it is filled through setters and addChangedPath. ChangedPath is an inner, non-static
 * class, so each instance needs an enclosing entry, as in entry.new ChangedPath().
 * getChangedPathList hands out the live list, so paths added later show up in it.
 */
package com.alibaba.itu.tala.repo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一次提交的日志：提交人、版本、时间、注释以及改动的路径列表
 */
public class LogEntry {

    private String author; // 提交人

    private long revision; // 提交版本

    private Date date; // 提交时间

    private String message; // 提交注释

    /**
     * Starts empty and is never replaced, so callers always get a list rather than null.
     */
    private List<ChangedPath> changedPathList = new ArrayList<ChangedPath>(); // 该版本改动的路径

    /**
     * 改动的路径，例如 'M' /trunk/app/xxx.py；复制而来的路径带有复制源和复制源版本
     */
    public class ChangedPath {

        private char type; // 'A' 'D' 'M' 'R'

        private String path; // 相对源库根的路径

        /**
         * Stays null for a path that was not copied.
         */
        private String copyPath; // 复制源路径

        /**
         * Stays 0 unless set, as it is for paths that were not copied.
         */
        private long copyRevision; // 复制源版本

        public char getType() {
            return type;
        }

        public void setType(char type) {
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getCopyPath() {
            return copyPath;
        }

        public void setCopyPath(String copyPath) {
            this.copyPath = copyPath;
        }

        public long getCopyRevision() {
            return copyRevision;
        }

        public void setCopyRevision(long copyRevision) {
            this.copyRevision = copyRevision;
        }
    }

    /**
     * Nothing is checked: null and duplicate paths are kept, in the order they are added.
     */
    public void addChangedPath(ChangedPath changedPath) {
        changedPathList.add(changedPath);
    }

    /**
     * The list itself is returned, not a copy, so changes made by callers alter this entry.
     */
    public List<ChangedPath> getChangedPathList() {
        return changedPathList;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
