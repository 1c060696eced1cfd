/*
 * Describes a project by name, path and target URL, with a type flag that starts as normal and can
 * be switched to custom.
 */
package com.alibaba.itu.tala.model;

public class ProjectInfo {

	private String projectName;
	private String projectPath;
	private String targetUrl;
	/**
	 * Holds one of the two constants below; nothing here switches a custom project back to normal.
	 */
	private int projectType;
	private static final int PROJECT_TYPE_NORMAL = 0;
	private static final int PROJECT_TYPE_CUSTOM = 1;

	/**
	 * The URL comes before the path in the argument order.
	 */
	public ProjectInfo(String projectName, String targetUrl, String projectPath) {
		this.projectName = projectName;
		this.projectPath = projectPath;
		this.targetUrl = targetUrl;
		projectType = PROJECT_TYPE_NORMAL;
	}
	
	public boolean isCustomProject() {
		if (PROJECT_TYPE_CUSTOM == projectType) {
			return true;
		}
		return false;
	}

	public void setCustomProject() {
		projectType = PROJECT_TYPE_CUSTOM;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
