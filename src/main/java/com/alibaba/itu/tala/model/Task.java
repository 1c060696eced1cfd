package com.alibaba.itu.tala.model;

import com.alibaba.itu.tala.util.AOneI18n;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * One review task from the AOne task system, built from a tala_task row.
 */
public class Task {
	private String taskId;
	private String projectName;
	private String projectId;
	private String initiator;
	// 项目的code reviewer列表，形如 ["u1","u2"]
	private String codereviewers;
	private int status;
	private StatusType statusType;
	private Timestamp gmtCreated;
	private Timestamp gmtModified;
	private String reviewScope;
	/**
	 * Same minute-precision format as the review list shows.
	 */
	private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Task status as stored in TASK_STATUS and sent to AOne as the review result.
	 */
	public enum StatusType {
		NOT_HANDLED(0), HAS_PASS(1), HAS_REJECT(2);

		private int status;

		private StatusType(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Returns null when no type has this status value.
		 */
		public static StatusType getStatusType(int status) {
			for (StatusType type : values()) {
				if (type.status == status) {
					return type;
				}
			}
			return null;
		}
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getCodereviewers() {
		return codereviewers;
	}

	public void setCodereviewers(String codereviewers) {
		this.codereviewers = codereviewers;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The status type follows the raw status.
	 */
	public void setStatus(int status) {
		this.status = status;
		this.statusType = StatusType.getStatusType(status);
	}

	public StatusType getStatusType() {
		return statusType;
	}

	public void setStatusType(StatusType statusType) {
		this.statusType = statusType;
	}

	/**
	 * Text shown in the task table's status column. An unknown status shows its number.
	 */
	public String getStatusTypeDesc() {
		if (statusType == null) {
			return String.valueOf(status);
		}
		switch (statusType) {
			case HAS_PASS:
				return AOneI18n.getString("TaskView.status.hasPass");
			case HAS_REJECT:
				return AOneI18n.getString("TaskView.status.hasReject");
			default:
				return AOneI18n.getString("TaskView.status.notHandled");
		}
	}

	public void setGmtCreated(Timestamp gmtCreated) {
		this.gmtCreated = gmtCreated;
	}

	/**
	 * Returns the modified time as table text, or null when none is set.
	 */
	public String getGmtModified() {
		if (gmtModified == null) {
			return null;
		}
		return dtFormat.format(gmtModified);
	}

	public void setGmtModified(Timestamp gmtModified) {
		this.gmtModified = gmtModified;
	}

	public String getReviewScope() {
		return reviewScope;
	}

	public void setReviewScope(String reviewScope) {
		this.reviewScope = reviewScope;
	}
}
