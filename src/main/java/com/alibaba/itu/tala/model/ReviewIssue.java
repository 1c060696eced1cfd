/*
 * Holds one review comment: the file and line it points to, who raised it and who it is assigned
 * to, its text, type, severity, status and timestamps. Instances come either from the public
 * constructor with an explicit file and line, or from the factories, which start from the file and
 * line that ResourceHelper reports for the active editor. Dates are formatted to minute precision
 * by a formatter each instance owns.
 */
package com.alibaba.itu.tala.model;

import com.alibaba.itu.tala.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class ReviewIssue {
	private int reviewId;
	private String taskId;
	private String project;
	private String targetFile;
	private String targetFileUrl;
	private int lineNumber;
	private String reviewer;
	private String assignedTo;
	private String summary;
	private String description;
	private String type;
	private String severity;
	private String status;
	/**
	 * Kept as a string flag; the handler's query selects only rows whose is_deleted is "0".
	 */
	private String isDeleted;
	private Date gmtCreated;
	private Date gmtModified;
	// 是否为当前在线模式，创建的review
	private boolean isOnlineMode = false;
	/**
	 * Each issue owns its formatter, so format calls on different issues never share
	 * SimpleDateFormat state, which is not thread-safe.
	 */
	private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private String groupKey;

	/**
	 * With no active file, targetFile stays null and lineNumber stays 0. An empty path also leaves
	 * targetFile null. A non-empty line string is parsed as a decimal int.
	 */
	private ReviewIssue() {
		// 获取当前打开的活动文件
		IFile reviewFile = ResourceHelper.getActiveFile();
		if (reviewFile == null) {
			return;
		}
		IPath path = reviewFile.getFullPath();
		if (path != null && !"".equals(path.toString())) {
			this.targetFile = path.toString();
		}
		String lineNumber = ResourceHelper.getLineNumber();
		if (lineNumber != null && !"".equals(lineNumber)) {
			this.lineNumber = Integer.valueOf(lineNumber);
		}
	}
	
	/**
	 * A null or empty description leaves the field null.
	 */
	public ReviewIssue(String filename, int lineNumber, String description) {
		this.targetFile = filename;
		this.lineNumber = lineNumber;
		if(description != null && !"".equals(description)) {
			this.description = description;
		}
	}

	/**
	 * Returns null whenever the active editor gives no non-empty path, so callers must check the
	 * result.
	 */
	public static ReviewIssue newReviewIssue() {
		ReviewIssue model = new ReviewIssue();
		if(model.getTargetFile() == null) {
			return null;
		}
		return model;
	}

	/**
	 * Still reads the active editor, then overwrites the target file and line with the given
	 * issue's values. Every other field keeps its default, and reviewIssue must be non-null.
	 */
	public static ReviewIssue newReviewIssue(ReviewIssue reviewIssue) {
		ReviewIssue model = new ReviewIssue();
		model.targetFile = reviewIssue.getTargetFile();
		model.lineNumber = reviewIssue.getLineNumber();
		return model;
	}

	/**
	 * Null and empty both count as having no target file.
	 */
	public boolean hasTargetFile() {
		if (this.targetFile == null || "".equals(this.targetFile)) {
			return false;
		} else {
			return true;
		}
	}
	
	public int getReviewId() {
		return reviewId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getReviewer() {
		return reviewer;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getGmtCreated() {
		return gmtCreated;
	}

	/**
	 * Returns null when no creation time is set; otherwise it formats in the JVM's default time
	 * zone.
	 */
	public String getStrCreated() {
		if (gmtCreated == null) {
			return null;
		}
		return dtFormat.format(gmtCreated);
	}

	public void setGmtCreated(Date gmtCreated) {
		this.gmtCreated = gmtCreated;
	}

	public Date getGmtModified() {
		return gmtModified;
	}

	public String getStrModified() {
		if (gmtModified == null) {
			return null;
		}
		return dtFormat.format(gmtModified);
	}

	public void setGmtModified(Date gmtModified) {
		this.gmtModified = gmtModified;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getTargetFileUrl() {
		return targetFileUrl;
	}

	public void setTargetFileUrl(String targetFileUrl) {
		this.targetFileUrl = targetFileUrl;
	}
	
	public boolean isOnlineMode() {
		return isOnlineMode;
	}

	public void setOnlineMode(boolean isOnlineMode) {
		this.isOnlineMode = isOnlineMode;
	}
}
