/*
 * Holds one reviewer record: a numeric id, a name, a group key, an account id and two flags. Each
 * has a getter and a setter, and the class holds no logic of its own.
 */
package com.alibaba.itu.tala.model;

public class Reviewer {
	private int reviewerId;
	private String reviewerName;
	private String groupKey;
	/**
	 * The deletion and notification flags are kept as strings; nothing here converts or checks
	 * them.
	 */
	private String isDeleted;
	private String accountId;
	private String isNotify;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getIsNotify() {
		return isNotify;
	}

	public void setIsNotify(String isNotify) {
		this.isNotify = isNotify;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	public int getReviewerId() {
		return reviewerId;
	}

	public void setReviewerId(int reviewerId) {
		this.reviewerId = reviewerId;
	}

	public String getReviewerName() {
		return reviewerName;
	}

	public void setReviewerName(String reviewerName) {
		this.reviewerName = reviewerName;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}
}
