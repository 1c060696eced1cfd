/*
 * Reads and writes code-review issues in the tala_review_issue table through the query, count,
 * insert and update helpers inherited from DBBase, and is reached through one lazily created
 * shared instance. Reads are limited to the current group key and to rows whose is_deleted is "0";
 * removal only sets is_deleted to "1". A search key is turned into an extra SQL condition by
 * getSearchString and into its bind values by getSearchParams, and the two must agree placeholder
 * for placeholder. Each row map becomes a ReviewIssue through getReviewModeFromMap, and errors are
 * logged and reported as null, false or 0 rather than thrown.
 */
package com.alibaba.itu.tala.database;

import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.model.Status;
import com.alibaba.itu.tala.ui.view.list.ReviewPageProvider;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewIssueHandler extends DBBase
{
	private static TalaLogger log = TalaLogger.getLogger();

	/**
	 * Holder class: the JVM creates the instance only when getInstance first touches this class,
	 * and class initialisation runs once even under concurrent calls.
	 */
	static class ReviewHandlerSingleton
	{
		static ReviewIssueHandler instance = new ReviewIssueHandler();
	}

	public static ReviewIssueHandler getInstance()
	{
		return ReviewHandlerSingleton.instance;
	}

	/**
	 * Returns null for a null or empty id, for no match, or for any error, since a null map from
	 * the query is also mapped to null.
	 */
	public ReviewIssue getReviewIssue(String reviewId)
	{
		if (reviewId == null || "".equals(reviewId))
		{
			return null;
		}
		try
		{
			String sql = "select * from tala_review_issue where is_deleted=? and review_id=?";
			Map<String, Object> iMap = super.queryForObject(sql, new Object[]
			{ "0", reviewId });
			return this.getReviewModeFromMap(iMap);
		}
		catch (Exception ex)
		{
			log.error("get review issue error.", ex);
			return null;
		}
	}

	/**
	 * Uses the same search condition and the same bind order as getReviewList, so the count
	 * matches the rows that list can page through. Any failure is logged and gives 0.
	 */
	public int getReviewCount(String searchKey)
	{
		try
		{
			String strSearchKey = this.getSearchString(searchKey);
			String sql = new StringBuilder("select count(*) iCount from tala_review_issue where group_key=? and is_deleted=? ").append(strSearchKey).toString();
			List<Object> param = new ArrayList<Object>();
			param.add(this.getGroupKey());
			param.add("0");
			// Search values come after group key and the "0" flag because the search condition is
			// appended after those two placeholders.
			param.addAll(Arrays.asList(this.getSearchParams(searchKey)));
			return super.count(sql, param.toArray());
		}
		catch (Exception ex)
		{
			log.error("get review issue count error.", ex);
		}
		return 0;
	}

	public List<ReviewIssue> getReviewList(ReviewPageProvider pageProvider, String searchKey, String sortCol)
	{
		ReviewIssue issue = null;
		List<ReviewIssue> reviewList = new ArrayList<ReviewIssue>();
		try
		{
			String strSearchKey = this.getSearchString(searchKey);
			// Offset then row count; a page start of 20 with a limit of 10 gives " limit 20,10".
			String strLimit = new StringBuilder(" limit ").append(pageProvider.getPageStart()).append(",").append(pageProvider.getPageLimit()).toString();
			// A caller sort goes first and gmt_modified desc always breaks ties: sortCol "severity
			// desc, status" becomes "order by severity desc, status,gmt_modified desc". With no
			// valid sort only gmt_modified desc remains.
			String sql = new StringBuilder("select * from tala_review_issue where group_key=? and is_deleted=?")
					.append(strSearchKey).append(" order by ").append(this.getSortString(sortCol)).append("gmt_modified desc").append(strLimit).toString();

			List<Object> param = new ArrayList<Object>();
			param.add(this.getGroupKey());
			param.add("0");
			param.addAll(Arrays.asList(this.getSearchParams(searchKey)));
			List<Map<String, Object>> iMap = super.queryForList(sql, param.toArray());
			if (iMap == null || iMap.isEmpty())
			{
				// No rows gives null, while a failure gives the empty list, so callers must handle
				// both.
				return null;
			}
			for (Map<String, Object> map : iMap)
			{
				// Rows the mapper cannot convert come back as null and are skipped, so the list
				// can be shorter than the page limit.
				issue = this.getReviewModeFromMap(map);
				if (issue != null)
				{
					reviewList.add(issue);
				}
			}
			return reviewList;
		}
		catch (Exception ex)
		{
			log.error("get review issue list error.", ex);
		}
		return reviewList;
	}

	/**
	 * Finds open issues for one file, matched on either its name or its URL, newest change first;
	 * closed issues are left out. A null or empty name gives null.
	 */
	public List<ReviewIssue> getReviewListByFile(String targetFileName, String targetFileUrl)
	{
		if (targetFileName == null || "".equals(targetFileName))
		{
			return null;
		}
		if (targetFileUrl == null)
		{
			// A null URL would not match anything in "target_file_url=?", so it is bound as "" and
			// the name alone decides the match.
			targetFileUrl = "";
		}

		ReviewIssue issue = null;
		List<ReviewIssue> reviewList = new ArrayList<ReviewIssue>();
		try
		{
			StringBuffer sqlBuffer = new StringBuffer(200).append("select * from tala_review_issue where ").append(" is_deleted=? and group_key=? and status!=?")
					.append(" and (target_file=? or target_file_url=?) order by gmt_modified desc");

			Object[] param = new Object[]
			{ "0", this.getGroupKey(), Status.closed.toString(), targetFileName, targetFileUrl };

			List<Map<String, Object>> iMap = super.queryForList(sqlBuffer.toString(), param);
			if (iMap == null || iMap.isEmpty())
			{
				return null;
			}
			for (Map<String, Object> map : iMap)
			{
				issue = this.getReviewModeFromMap(map);
				if (issue != null)
				{
					reviewList.add(issue);
				}
			}

			return reviewList;
		}
		catch (Exception ex)
		{
			log.error("failed to get review issue list by file.", ex);
		}
		return reviewList;
	}

	public boolean addReviewIssue(ReviewIssue review)
	{
		if (review == null)
		{
			return false;
		}
		try
		{
			StringBuffer sqlBuffer = new StringBuffer(250)
					.append("insert into tala_review_issue(")
					.append("task_id,group_key,target_file_url,project,target_file,line_number,reviewer,is_deleted," + "assigned_to,summary,description,type,severity,status,gmt_created,gmt_modified)")
					.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now())");

			List<Object> objList = new ArrayList<Object>();
			// The task id is taken from the project text; a null project makes Pattern.matcher
			// throw, which the catch below turns into false.
			objList.add(getTaskId(review.getProject()));
			objList.add(review.getGroupKey());
			objList.add(review.getTargetFileUrl());
			objList.add(review.getProject());
			objList.add(review.getTargetFile());
			objList.add(review.getLineNumber());
			objList.add(review.getReviewer());
			// New issues always start as not deleted, whatever the model holds; the two timestamps
			// come from the database clock.
			objList.add("0");
			objList.add(review.getAssignedTo());
			objList.add(review.getSummary());
			objList.add(review.getDescription());
			objList.add(review.getType());
			objList.add(review.getSeverity());
			objList.add(review.getStatus());
			int count = super.insert(sqlBuffer.toString(), objList.toArray());
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("add review issue error.", ex);
		}
		return false;
	}

	/**
	 * Finds the first run of digits inside parentheses and returns only the digits: "Shop(1234)"
	 * gives "(1234)" and then "1234". Text without such a group, such as "Shop" or "Shop(v2)",
	 * gives "".
	 */
	private static String getTaskId(String projectName)
	{
		Matcher matcher = Pattern.compile("(\\(\\d+\\))").matcher(projectName);
		String taskId = "";
		if (matcher.find())
		{
			taskId = matcher.group();
		}
		if (StringUtil.isEmpty(taskId))
		{
			return "";
		}
		matcher = Pattern.compile("(\\d+)").matcher(taskId);

		if (matcher.find())
		{
			taskId = matcher.group();
		}
		return taskId;
	}

	/**
	 * Keyed on review_id, and it rewrites only the editable fields; file, URL, line, group key and
	 * created time stay as stored. task_id is derived again, so changing the project also changes
	 * the task id.
	 */
	public boolean updateReviewIssue(ReviewIssue review)
	{
		if (review == null)
		{
			return false;
		}
		try
		{
			StringBuffer sqlBuffer = new StringBuffer(250)
					.append("update tala_review_issue set ")
					.append("project=?").append(",task_id=?").append(",reviewer=?").append(",assigned_to=?").append(",summary=?").append(",description=?").append(",type=?")
					.append(",severity=?").append(",status=?").append(",gmt_modified=now()")
					.append(" where review_id=?");

			List<Object> param = new ArrayList<Object>();
			param.add(review.getProject());
			param.add(getTaskId(review.getProject()));
			param.add(review.getReviewer());
			param.add(review.getAssignedTo());
			param.add(review.getSummary());
			param.add(review.getDescription());
			param.add(review.getType());
			param.add(review.getSeverity());
			param.add(review.getStatus());
			param.add(review.getReviewId());

			int count = super.update(sqlBuffer.toString(), param.toArray());
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("update review issue error.", ex);
		}
		return false;
	}

	public boolean removeReviewIssue(ReviewIssue reviewIssue)
	{
		// Soft delete: the row stays but every read that filters on is_deleted="0" stops returning
		// it.
		String strSql = "update tala_review_issue set gmt_modified=now(),is_deleted=? where review_id=?";
		try
		{
			Object[] param = new Object[]
			{ "1", reviewIssue.getReviewId() };
			int count = super.update(strSql, param);
			// The model is marked deleted once the update returns, even if no row matched; a null
			// issue throws before this and the method returns false.
			reviewIssue.setIsDeleted("1");
			if (count > 0)
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			log.error("delete review issue error", ex);
		}
		return false;
	}

	/**
	 * The numeric columns are cast to Long; a driver returning another type throws here, the row
	 * is logged and null is returned, so list callers drop it.
	 */
	private ReviewIssue getReviewModeFromMap(Map<String, Object> map)
	{
		if (map == null || map.isEmpty())
			return null;
		try
		{
			int lineNumber = ((Long) (map.get("line_number"))).intValue();
			String targetFile = (String) map.get("target_file");
			String description = (String) map.get("description");
			ReviewIssue model = new ReviewIssue(targetFile, lineNumber, description);
			model.setReviewId(((Long) map.get("review_id")).intValue());
			model.setReviewer((String) map.get("reviewer"));
			model.setAssignedTo((String) map.get("assigned_to"));
			model.setSummary((String) map.get("summary"));
			model.setDescription((String) map.get("description"));
			model.setStatus((String) map.get("status"));
			model.setSeverity((String) map.get("severity"));
			model.setGmtCreated((Timestamp) map.get("gmt_created"));
			model.setGmtModified((Timestamp) map.get("gmt_modified"));
			model.setType((String) map.get("type"));
			model.setProject((String) map.get("project"));
			model.setTargetFileUrl((String) map.get("target_file_url"));
			model.setGroupKey((String) map.get("group_key"));
			return model;
		}
		catch (Exception ex)
		{
			log.error("get review issue error.", ex);
		}
		return null;
	}

	/**
	 * The prefix is matched case-insensitively and the first match wins, in the same order as
	 * getSearchParams. Text without a known prefix searches six columns at once, three by equality
	 * and three by substring.
	 */
	private String getSearchString(String searchKey)
	{
		if (searchKey == null || "".equals(searchKey))
		{
			return "";
		}
		StringBuilder keyBuffer = new StringBuilder(128);
		//severity search
		if (searchKey.toLowerCase().startsWith("severity:"))
		{
			keyBuffer.append(" and severity=?");
		}
		//status search
		else if (searchKey.toLowerCase().startsWith("status:"))
		{
			keyBuffer.append(" and status=?");
		}//assigned to search
		else if (searchKey.toLowerCase().startsWith("assigned to:"))
		{
			keyBuffer.append(" and assigned_to=?");
		}
		//summary search
		else if (searchKey.toLowerCase().startsWith("summary:"))
		{
			keyBuffer.append(" and summary like ?");
		}
		//description search
		else if (searchKey.toLowerCase().startsWith("description:"))
		{
			keyBuffer.append(" and description like ?");
		}
		//project search
		else if (searchKey.toLowerCase().startsWith("project:"))
		{
			keyBuffer.append(" and project like ?");
		}
		//reviewer search
		else if (searchKey.toLowerCase().startsWith("reviewer:"))
		{
			keyBuffer.append(" and reviewer like ?");
		}
		//modified date search
		else if (searchKey.toLowerCase().startsWith("modified date:"))
		{
			keyBuffer.append(" and gmt_modified like ?");
		}
		//review id search
		else if (searchKey.toLowerCase().startsWith("id:"))
		{
			keyBuffer.append(" and review_id = ?");
		}

		//all fields search
		else
		{
			keyBuffer.append(" and (").append(" severity=?").append(" or status=?").append(" or assigned_to=?").append(" or summary like ?").append(" or description like ?")
					.append(" or project like ?").append(")");
		}
		return keyBuffer.toString();
	}

	/**
	 * The substring length equals each prefix's length, so "Status:open" yields "open", keeping
	 * the value's own case. LIKE columns get the value wrapped in % for a contains match. The
	 * fallback returns six values in the exact order of the six placeholders built by
	 * getSearchString.
	 */
	private Object[] getSearchParams(String searchKey)
	{
		if (searchKey == null || "".equals(searchKey))
		{
			return new Object[0];
		}
		String lowerKey = searchKey.toLowerCase();
		if (lowerKey.startsWith("severity:"))
		{
			return new Object[] { searchKey.substring(9) };
		}
		else if (lowerKey.startsWith("status:"))
		{
			return new Object[] { searchKey.substring(7) };
		}
		else if (lowerKey.startsWith("assigned to:"))
		{
			return new Object[] { searchKey.substring(12) };
		}
		else if (lowerKey.startsWith("summary:"))
		{
			return new Object[] { "%" + searchKey.substring(8) + "%" };
		}
		else if (lowerKey.startsWith("description:"))
		{
			return new Object[] { "%" + searchKey.substring(12) + "%" };
		}
		else if (lowerKey.startsWith("project:"))
		{
			return new Object[] { "%" + searchKey.substring(8) + "%" };
		}
		else if (lowerKey.startsWith("reviewer:"))
		{
			return new Object[] { "%" + searchKey.substring(9) + "%" };
		}
		else if (lowerKey.startsWith("modified date:"))
		{
			return new Object[] { "%" + searchKey.substring(14) + "%" };
		}
		else if (lowerKey.startsWith("id:"))
		{
			return new Object[] { searchKey.substring(3) };
		}
		String likeKey = "%" + searchKey + "%";
		return new Object[] { searchKey, searchKey, searchKey, likeKey, likeKey, likeKey };
	}

	private String getSortString(String sortCol)
	{
		if (sortCol == null || "".equals(sortCol))
		{
			return "";
		}
		// Accepts only comma-separated column names made of letters, digits, underscore or dot,
		// each with an optional asc or desc in any case. Anything else, like "status;drop", gives
		// "" and the caller sorts by gmt_modified alone.
		String sortItem = "[A-Za-z0-9_.]+(\\s+(?i:asc|desc))?";
		if (!sortCol.trim().matches(sortItem + "(\\s*,\\s*" + sortItem + ")*"))
		{
			return "";
		}
		// The trailing comma lets the caller append its fixed tie-break column directly.
		return new StringBuilder(sortCol.trim()).append(",").toString();
	}

	private ReviewIssueHandler()
	{

	}
}
