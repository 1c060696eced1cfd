/*
 * Picks the top reviewer for a group and project by scoring the non-deleted issues stored in
 * tala_review_issue. A lookup builds a value key and checks an in-memory weak cache. On a miss it
 * loads the rows, groups them by reviewer, sums each reviewer's per-issue points from the Type and
 * Severity enums, and keeps the highest total. The cache is shared by every caller of the single
 * instance, and entries leave it through clearCache or when the garbage collector reclaims their
 * keys.
 */
package com.alibaba.itu.tala.database;

import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.model.Severity;
import com.alibaba.itu.tala.model.Type;
import com.alibaba.itu.tala.util.TalaLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SuperReviewerHandler extends DBBase {

	private static TalaLogger log = TalaLogger.getLogger();
	/**
	 * Keys are held weakly, so an entry can disappear once its key object is unreachable, and a
	 * miss simply reruns the query. Each call builds a fresh key, so hits depend on
	 * SuperReviewerKey's value-based equals and hashCode.
	 */
	private Map<SuperReviewerKey, SuperReviewer> cache = new WeakHashMap<SuperReviewerKey, SuperReviewer>();

	// 设置为单例模式
	static class SuperReviewerHandlerSingleton {
		static SuperReviewerHandler instance = new SuperReviewerHandler();
	}

	/**
	 * After this, the next lookup for any group and project reads from the database again.
	 */
	public void clearCache() {
		cache.clear();
	}

	public static SuperReviewerHandler getInstance() {
		return SuperReviewerHandlerSingleton.instance;
	}

	/**
	 * 
	 * @Description: 通过项目名称获取此项目的超级评审人，需要缓存
	 * @param groupKey
	 * @param project
	 * @return
	 */
	public String getSuperReviewerByProject(String groupKey, String project) {
		SuperReviewerKey key = new SuperReviewerKey(groupKey, project);
		SuperReviewer superReviewer = cache.get(key);
		// A cached SuperReviewer whose reviewer is null still counts as a hit, so a project with
		// no issues is not queried again while its entry lives.
		if (superReviewer == null) {
			// With no non-deleted issue there is no reviewer, and null is returned.
			superReviewer = getSuperReviewerByProjectFromDB(key);
			cache.put(key, superReviewer);
		}
		return superReviewer.getReviewer();
	}

	/**
	 * 
	 * @Description: 从DB中获取项目下review的超级评审人
	 * @param key
	 * @return
	 */
	private SuperReviewer getSuperReviewerByProjectFromDB(SuperReviewerKey key) {
		// Maps each reviewer name to that reviewer's issues; an empty map leads to the empty
		// SuperReviewer below.
		Map<String, List<ReviewIssue>> reviewersIssue = getReviewerMap(key);
		List<SuperReviewer> superReviewers = calculateGrade(reviewersIssue);
		// 取总分最高的作为超级评审人
		Collections.sort(superReviewers, new Comparator<SuperReviewer>() {
			public int compare(SuperReviewer o1,
					SuperReviewer o2) {
				// Sorts by descending grade, so totals 27 and 35 come out as 35 then 27. The sort
				// is stable, so ties keep the HashMap iteration order, which is unspecified.
				return o2.getGrade().intValue() - o1.getGrade().intValue();
			}
		});
		// The no-argument SuperReviewer has both reviewer and grade null.
		return superReviewers.isEmpty() ? new SuperReviewer() : superReviewers.get(0);
	}

	private List<SuperReviewer> calculateGrade(
			Map<String, List<ReviewIssue>> reviewersIssue) {
		List<SuperReviewer> list = new ArrayList<SuperReviewer>();
		for (Map.Entry<String, List<ReviewIssue>> entry : reviewersIssue.entrySet()) {
			list.add(new SuperReviewer(entry.getKey(),
					calculateGrade(entry.getValue())));
		}
		return list;
	}

	/**
	 * 
	 * @Description: 对每个reviewer的后台数据按照一定规则进行打分,作为超级评审人算法部分
	 * @param list
	 * @return
	 */
	protected int calculateGrade(List<ReviewIssue> list) {
		int grade = 0;
		for (ReviewIssue issue : list) {
			// 通过reviewer的所有问题进行打分，包括问题类型，和问题严重性，得出总分，作为比较
			try {
				grade += Enum.valueOf(Type.class,
						issue.getType().replace(" ", "_")).getGrade();
			} catch (Exception e) {
				// An unknown type name, or a null type that makes replace throw, scores
				// Type.DEFAULT_GRADE, so "style" adds 10.
				grade += Type.DEFAULT_GRADE;
			}
			grade += Enum.valueOf(Severity.class,
					issue.getSeverity().replace(" ", "_")).getGrade();
		}
		return grade;
	}

	private Map<String, List<ReviewIssue>> getReviewerMap(SuperReviewerKey key) {
		// is_deleted is bound as the string "0", so only rows with that flag value are scored.
		final String sql = "select *  from tala_review_issue where group_key=? and project=? and is_deleted=?";
		Map<String, List<ReviewIssue>> reviewers = new HashMap<String, List<ReviewIssue>>();
		List<Map<String, Object>> result = super.queryForList(sql, new Object[]{key.getGroupKey(), key.getProject(), "0"});
		for(Map<String, Object> map : result) {
			ReviewIssue issue = getReviewModeFromMap(map);
			// A row that cannot be read is left out.
			if(issue == null) {
				continue;
			}
			// Issues are bucketed by the reviewer column; HashMap accepts a null key, so rows
			// without a reviewer form one bucket of their own.
			List<ReviewIssue> list = reviewers.get(issue.getReviewer());
			if(list == null) {
				list = new ArrayList<ReviewIssue>();
				reviewers.put(issue.getReviewer(), list);
			}
			list.add(issue);
		}
		return reviewers;
	}
	
	private ReviewIssue getReviewModeFromMap(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		try {
			// line_number and review_id must arrive as Long, and the date columns as Timestamp. A
			// null or differently typed value throws, and the catch below logs the error and
			// returns null.
			int lineNumber = ((Long) map.get("line_number")).intValue();
			String targetFile = (String) map.get("target_file");
			ReviewIssue model = new ReviewIssue(targetFile, lineNumber,
					(String) map.get("description"));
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
		} catch (Exception ex) {
			log.error("get review issue error.", ex);
		}
		return null;
	}

	/**
	 * Compared by both fields, either of which may be null.
	 */
	static class SuperReviewerKey {
		private String groupKey;
		private String project;

		public SuperReviewerKey() {
		}

		public SuperReviewerKey(String groupKey, String project) {
			this.groupKey = groupKey;
			this.project = project;
		}

		public String getGroupKey() {
			return groupKey;
		}

		public void setGroupKey(String groupKey) {
			this.groupKey = groupKey;
		}

		public String getProject() {
			return project;
		}

		public void setProject(String project) {
			this.project = project;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((groupKey == null) ? 0 : groupKey.hashCode());
			result = prime * result
					+ ((project == null) ? 0 : project.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SuperReviewerKey other = (SuperReviewerKey) obj;
			if (groupKey == null) {
				if (other.groupKey != null)
					return false;
			} else if (!groupKey.equals(other.groupKey))
				return false;
			if (project == null) {
				if (other.project != null)
					return false;
			} else if (!project.equals(other.project))
				return false;
			return true;
		}
	}

	/**
	 * Pairs a reviewer name with a total grade.
	 */
	static class SuperReviewer {
		private String reviewer;
		private Integer grade;

		public SuperReviewer() {
		}

		public SuperReviewer(String reviewer, Integer grade) {
			this.reviewer = reviewer;
			this.grade = grade;
		}

		public String getReviewer() {
			return reviewer;
		}

		public void setReviewer(String reviewer) {
			this.reviewer = reviewer;
		}

		public Integer getGrade() {
			return grade;
		}

		public void setGrade(Integer grade) {
			this.grade = grade;
		}
	}

}
