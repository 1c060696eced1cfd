/*
 * Reads and maintains reviewers in tala_reviewer and builds the project names offered for review
 * issues, all limited to the current group key from DBBase and to rows with is_deleted "0".
 * Reviewer names and project names are kept in static arrays shared by every caller of the single
 * instance. getReviews loads names only when its cache is null or empty, and cleanReviewer empties
 * the cache so the next call reads the table again. getProjects instead queries on every call,
 * merging recent projects from review issues with "name(id)" task projects found through the local
 * SVN URLs.
 */
package com.alibaba.itu.tala.database;

import com.alibaba.itu.tala.model.Reviewer;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaCommom;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReviewerHandler extends DBBase
{
	/**
	 * Cached reviewer names; empty or null means the next getReviews goes to the database.
	 */
	private static String[] reviewers = null;
	/**
	 * Project names from the last getProjects call that found at least one.
	 */
	private static String[] projects = null;
	private static TalaLogger log = TalaLogger.getLogger();

	static class ReviewHandlerSingleton
	{
		static ReviewerHandler instance = new ReviewerHandler();
	}

	public static ReviewerHandler getInstance()
	{
		return ReviewHandlerSingleton.instance;
	}

	public String[] getReviews()
	{
		// If the table has no reviewers the cache stays empty, so every call queries again until
		// one exists.
		if (reviewers == null || reviewers.length == 0)
		{
			List<String> reviewerList = getReviewListFromDB();
			log.debug(new StringBuilder("reviewerList:").append(reviewerList.size()).toString());
			if (reviewerList != null && !reviewerList.isEmpty())
			{
				reviewers = reviewerList.toArray(new String[reviewerList.size()]);
			}
		}
		return reviewers == null ? new String[0] : reviewers;
	}

	/**
	 * Null or empty names are skipped; errors and empty results both give an empty list, never
	 * null.
	 */
	private List<String> getReviewListFromDB()
	{
		List<String> reviewerList = new ArrayList<String>();
		try
		{
			String reviewerName = null;
			String sql = "select reviewer_name from tala_reviewer where group_key=? and is_deleted=?";
			Object[] param = new Object[]
			{ this.getGroupKey(), "0" };
			List<Map<String, Object>> iMap = super.queryForList(sql, param);
			if (iMap == null || iMap.isEmpty())
			{
				return reviewerList;
			}
			for (Map<String, Object> reviewerMap : iMap)
			{
				reviewerName = (String) reviewerMap.get("reviewer_name");
				if (reviewerName == null || "".equals(reviewerName))
				{
					continue;
				}
				else
				{
					reviewerList.add(reviewerName);
				}
			}
			return reviewerList;
		}
		catch (Exception ex)
		{
			log.error("get review list error.", ex);
		}
		return reviewerList;
	}

	/**
	 * Full reviewer records for the group, with no caching; a reviewer_id that is not a Long
	 * throws in the cast and the whole call returns only the records mapped so far.
	 */
	public List<Reviewer> getReviewList()
	{
		List<Reviewer> reviewerList = new ArrayList<Reviewer>();
		try
		{
			Reviewer reviewer = null;
			String sql = "select reviewer_id,group_key,reviewer_name,accountId,is_notify from tala_reviewer where group_key=? and is_deleted=?";
			Object[] param = new Object[]
			{ this.getGroupKey(), "0" };
			List<Map<String, Object>> iMap = super.queryForList(sql, param);
			if (iMap == null || iMap.isEmpty())
			{
				return reviewerList;
			}
			for (Map<String, Object> reviewerMap : iMap)
			{
				reviewer = new Reviewer();
				reviewer.setGroupKey((String) reviewerMap.get("group_key"));
				reviewer.setReviewerName((String) reviewerMap.get("reviewer_name"));
				reviewer.setAccountId((String) reviewerMap.get("accountId"));
				reviewer.setIsNotify((String) reviewerMap.get("is_notify"));
				reviewer.setReviewerId(((Long) reviewerMap.get("reviewer_id")).intValue());
				reviewerList.add(reviewer);
			}
			return reviewerList;
		}
		catch (Exception ex)
		{
			log.error("get review list error.", ex);
		}
		return reviewerList;
	}

	/**
	 * Returns a list because the query matches on name rather than id; an empty name gives null
	 * and no match gives an empty list.
	 */
	public List<Reviewer> getReviewer(String reviewerName)
	{
		if (StringUtil.isEmpty(reviewerName))
		{
			return null;
		}
		List<Reviewer> reviewerList = new ArrayList<Reviewer>();
		try
		{
			Reviewer reviewer = null;
			String sql = "select reviewer_id,group_key,reviewer_name,accountId,is_notify from tala_reviewer where group_key=? and is_deleted=? and reviewer_name=?";
			Object[] param = new Object[]
			{ this.getGroupKey(), "0", reviewerName };
			List<Map<String, Object>> iMap = super.queryForList(sql, param);
			if (iMap == null || iMap.isEmpty())
			{
				return reviewerList;
			}
			for (Map<String, Object> reviewerMap : iMap)
			{
				reviewer = new Reviewer();
				reviewer.setGroupKey((String) reviewerMap.get("group_key"));
				reviewer.setReviewerName((String) reviewerMap.get("reviewer_name"));
				reviewer.setAccountId((String) reviewerMap.get("accountId"));
				reviewer.setIsNotify((String) reviewerMap.get("is_notify"));
				reviewer.setReviewerId(((Long) reviewerMap.get("reviewer_id")).intValue());
				reviewerList.add(reviewer);
			}
			return reviewerList;
		}
		catch (Exception ex)
		{
			log.error("get review list error.", ex);
		}
		return reviewerList;
	}

	public String[] getProjects()
	{
		// Project names already present are kept in their order; task project names are appended
		// only when not already listed, so duplicates are removed across both sources.
		List<String> projectList = getProjectListFromDB();
		List<String> taskProjectNames = getTaskProjectListFromDB();
		if (taskProjectNames != null && !taskProjectNames.isEmpty())
		{
			for (String taskProject : taskProjectNames)
			{
				if (!projectList.contains(taskProject))
				{
					projectList.add(taskProject);
				}
			}
		}
		log.debug(new StringBuilder("projectList:").append(projectList.size()).toString());
		// When both sources are empty the array from an earlier call is returned unchanged.
		if (projectList != null && !projectList.isEmpty())
		{
			projects = projectList.toArray(new String[projectList.size()]);
		}
		return projects == null ? new String[0] : projects;
	}

	private List<String> getProjectListFromDB()
	{
		List<String> projectList = new ArrayList<String>();
		try
		{
			String projectName = null;
			// Up to 20 distinct project names from the group's issues, skipping null, empty and
			// the text "null", ordered by last change.
			String sql = "select distinct project from tala_review_issue  where group_key=? and project is not null and project != 'null' and project != '' and is_deleted <>1  order by gmt_modified desc limit 0,20";
			List<Map<String, Object>> iMap = super.queryForList(sql, new Object[]
			{ this.getGroupKey() });
			if (iMap == null || iMap.isEmpty())
			{
				return projectList;
			}
			for (Map<String, Object> reviewerMap : iMap)
			{
				projectName = (String) reviewerMap.get("project");
				if (projectName == null || "".equals(projectName))
				{
					continue;
				}
				else
				{
					projectList.add(projectName);
				}
			}
			return projectList;
		}
		catch (Exception ex)
		{
			log.error("get project list error.", ex);
		}
		return projectList;
	}

	/**
	 * Returns null when there are no local SVN URLs, no matching tasks, or an error; getProjects
	 * accepts null. Names come back as "name(id)", the form that getTaskId in ReviewIssueHandler
	 * reads the id from.
	 */
	private List<String> getTaskProjectListFromDB()
	{
		List<String> localSvnUrl = TalaCommom.getSVNUrl();
		if (localSvnUrl == null || localSvnUrl.isEmpty())
		{
			return null;
		}
		try
		{
			String projectName = null;
			String sql = new StringBuilder(
					"select distinct CONCAT(project_name,'(',t.task_id,')') as projectName from tala_task t left outer join tala_svn s on s.task_id=t.task_id where s.url in (").append(
					getUrlString(localSvnUrl)).append(")").append(" order by t.gmt_modified desc ").append("limit 0,10").toString();
			// The URL list supplies the bind values for the placeholders produced by getUrlString,
			// one per URL and in the same order.
			List<Map<String, Object>> projectMap = super.queryForList(sql, localSvnUrl.toArray());
			if (projectMap == null || projectMap.isEmpty())
			{
				return null;
			}
			List<String> projectList = new ArrayList<String>();
			for (Map<String, Object> project : projectMap)
			{
				projectName = (String) project.get("projectName");
				if (projectName == null || "".equals(projectName))
				{
					continue;
				}
				else
				{
					projectList.add(projectName);
				}
			}
			return projectList;
		}
		catch (Exception ex)
		{
			log.error("get project list error.", ex);
		}
		return null;
	}

	/**
	 * Builds one placeholder per element: three URLs give "?,?,?", one gives "?". An empty list
	 * would still give "?", so the caller rejects empty lists first.
	 */
	private String getUrlString(List<String> url)
	{
		String newUrl = "";
		int i = 0;
		for (; i < url.size() - 1; ++i)
		{
			newUrl += "?,";
		}
		newUrl += "?";
		return newUrl;
	}

	private ReviewerHandler()
	{

	}

	public boolean addReviewer(Reviewer reviewer)
	{
		if (reviewer == null)
		{
			return false;
		}
		try
		{
			StringBuffer sqlBuffer = new StringBuffer(250).append("insert into tala_reviewer(").append("reviewer_name,group_key,accountId,is_notify,is_deleted,gmt_created,gmt_modified)")
					.append(" values(?,?,?,?,?,now(),now())");

			List<Object> objList = new ArrayList<Object>();
			objList.add(reviewer.getReviewerName());
			objList.add(reviewer.getGroupKey());
			objList.add(reviewer.getAccountId());
			objList.add(reviewer.getIsNotify());
			// New reviewers start as not deleted; the database sets both timestamps.
			objList.add("0");
			int count = super.insert(sqlBuffer.toString(), objList.toArray());
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("add reviewer error.", ex);
		}
		return false;
	}

	public boolean updateReviewer(Reviewer reviewer)
	{
		if (reviewer == null)
		{
			return false;
		}
		try
		{
			// Keyed on reviewer_id, and the group key is not changed.
			StringBuffer sqlBuffer = new StringBuffer(250).append("update tala_reviewer set ").append("reviewer_name=?").append(",accountId=?").append(",is_notify=?")
					.append(",gmt_modified=now()").append(" where reviewer_id=?");

			Object[] param = new Object[]
			{ reviewer.getReviewerName(), reviewer.getAccountId(), reviewer.getIsNotify(), reviewer.getReviewerId() };

			int count = super.update(sqlBuffer.toString(), param);
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("update reviewer error.", ex);
		}
		return false;
	}

	public boolean removeReviewer(Reviewer reviewer)
	{
		// Matches on name and group key rather than id, so every active or deleted row with that
		// name in the group is marked deleted.
		String strSql = "update tala_reviewer set gmt_modified=now(),is_deleted=? where reviewer_name=? and group_key=?";
		try
		{
			Object[] param = new Object[]
			{ "1", reviewer.getReviewerName(), reviewer.getGroupKey() };
			int count = super.update(strSql, param);
			// Only the model is marked here; the static name cache still holds the name until
			// cleanReviewer runs.
			reviewer.setIsDeleted("1");
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("delete reviewer error", ex);
		}
		return false;
	}

	/**
	 * Leaves an empty array, which getReviews treats the same as null and reloads on its next
	 * call.
	 */
	public void cleanReviewer()
	{
		reviewers = new String[0];
	}

	/**
	 * True only when the group table holds this group with this serial; false for empty values or
	 * on error.
	 */
	public boolean checkSerialId(String groupKey, String serialId)
	{
		if (StringUtil.isEmpty(groupKey) || StringUtil.isEmpty(serialId))
		{
			return false;
		}
		try
		{
			String sql = "select count(*) iCount from tala_group where group_key=? and serial_id=?";
			Object[] param = new Object[]
			{ groupKey, serialId };
			return super.count(sql, param) > 0;
		}
		catch (Exception ex)
		{
			log.error("check serial id error.", ex);
		}
		return false;
	}
}
