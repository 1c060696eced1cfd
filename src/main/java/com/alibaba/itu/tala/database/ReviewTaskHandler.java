/*
 * Reads and updates code-review task rows in tala_task, outer-joined to tala_svn so tasks can be
 * filtered by a list of url values. getTaskList and getTaskCount share one SQL builder,
 * getTaskListSql, which joins the url filter, the sort columns and an optional limit clause.
 * getTaskList then turns each result row into a Task. updateTaskStatus and confirmTaskStatus work
 * on a single task by id with bound parameters. Each query method logs and swallows exceptions,
 * returning false, 0 or the list built so far instead of throwing.
 */
package com.alibaba.itu.tala.database;

import com.alibaba.itu.tala.model.Task;
import com.alibaba.itu.tala.ui.view.task.TaskPageProvider;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReviewTaskHandler extends DBBase {
    private static TalaLogger log = TalaLogger.getLogger();

    /**
     * Holder class: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    static class ReviewTaskHandlerSingleton {
        static ReviewTaskHandler instance = new ReviewTaskHandler();
    }

    public static ReviewTaskHandler getInstance() {
        return ReviewTaskHandlerSingleton.instance;
    }

    /**
     * Counts by wrapping the unsorted, unlimited list query in a COUNT(*) subquery, so the total
     * matches the rows getTaskList pages through; any failure yields 0.
     */
    public int getTaskCount(List<String> url) {
        try {
            String sqlCount = new StringBuilder("SELECT COUNT(*) iCount FROM(")
                    .append(getTaskListSql(url, "", "")).append(") t2").toString();
            return super.count(sqlCount, new Object[0]);
        } catch (Exception ex) {
            log.error("get task count error.", ex);
        }
        return 0;
    }

    public List<Task> getTaskList(TaskPageProvider pageProvider, List<String> url, String sortCol) {
        Task aTask = null;
        List<Task> taskList = new ArrayList<Task>();

        // A null url list returns an empty list, while a query with no rows returns null, so
        // callers must handle both.
        if (url == null) {
            return taskList;
        }
        try {
            // Offset and row count come from the page provider, e.g. start 30 and limit 15 give "
            // limit 30,15".
            String strLimit = new StringBuilder(" limit ").append(pageProvider.getPageStart()).append(",")
                    .append(pageProvider.getPageLimit()).toString();
            String sqlStr = getTaskListSql(url, sortCol, strLimit);

            List<Map<String, Object>> iMap = super.queryForList(sqlStr, new Object[0]);

            if (iMap == null || iMap.isEmpty()) {
                return null;
            }
            for (Map<String, Object> map : iMap) {
                aTask = getTaskModeFromMap(map);
                // Rows that fail to map are dropped rather than ending the loop.
                if (aTask != null) {
                    taskList.add(aTask);
                }
            }

        } catch (Exception ex) {
            log.error("get task list error.", ex);
        }

        return taskList;
    }

    private String getTaskListSql(List<String> url, String sortCol, String strLimit) {
        // distinct collapses the duplicate task rows the outer join yields when a task has several
        // tala_svn rows; gmt_modified desc always comes last, as the only order or as a tiebreak
        // after sortCol, e.g. "PROJECT_NAME" gives "order by PROJECT_NAME,gmt_modified desc".
        return new StringBuilder(
                "select distinct t.TASK_ID,t.PROJECT_NAME,t.INITIATOR,t.CODE_REVIEWERS,t.TASK_STATUS,t.GMT_MODIFIED,PROJECT_ID,GMT_CREATED,REVIEW_SCOPE from tala_task t left outer join tala_svn s ON s.task_id=t.task_id").append(getUrlString(url)).append(" order by ").append(
                getSortString(sortCol)).append("gmt_modified desc").append(strLimit).toString();
    }

    private Task getTaskModeFromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty())
            return null;

        try {
            Task aTask = new Task();
            aTask.setTaskId((String) map.get("TASK_ID"));
            aTask.setProjectName((String) map.get("PROJECT_NAME"));
            aTask.setProjectId((String) map.get("PROJECT_ID"));
            aTask.setInitiator((String) map.get("INITIATOR"));
            aTask.setCodereviewers((String) map.get("CODE_REVIEWERS"));
            // TASK_STATUS is read through Number so any numeric column type works; a missing value
            // throws, is caught below, and the row becomes null.
            aTask.setStatus(((Number) map.get("TASK_STATUS")).intValue());
            aTask.setGmtCreated((Timestamp) map.get("GMT_CREATED"));
            aTask.setGmtModified((Timestamp) map.get("GMT_MODIFIED"));
            aTask.setReviewScope((String) map.get("REVIEW_SCOPE"));
            return aTask;
        } catch (Exception ex) {
            log.error("get task mode from map error.", ex);
        }
        return null;
    }

    public boolean updateTaskStatus(Task aTask) {
        String strSql = "update tala_task set GMT_MODIFIED=now(),TASK_STATUS=? where TASK_ID=?";

        int count;
        try {
            Object[] param = { aTask.getStatus(), aTask.getTaskId() };

            // True only when at least one row matched the id; an unknown id or a failure gives
            // false.
            count = super.update(strSql, param);
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            log.error("update task status error", ex);
        }
        return false;
    }

    public boolean confirmTaskStatus(Task tableTask) {
        String strSql = "select TASK_STATUS from tala_task where TASK_ID=?";
        try {

            Object[] param = { tableTask.getTaskId() };
            Map<String, Object> statusMap = super.queryForObject(strSql, param);
            if (statusMap == null) {
                return false;
            }
            // True only when the stored status maps to NOT_HANDLED; a missing row or a failure
            // gives false.
            Integer status = ((Number) statusMap.get("TASK_STATUS")).intValue();
            if (Task.StatusType.getStatusType(status) == Task.StatusType.NOT_HANDLED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            log.error("confirm task status error", e);
            return false;
        }
    }

    private String getSortString(String sortCol) {
        if (sortCol == null || "".equals(sortCol)) {
            return "";
        } else {
            // The trailing comma lets gmt_modified desc follow directly in the order by clause.
            return new StringBuilder(sortCol).append(",").toString();
        }
    }

    private String getUrlString(List<String> url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        result.append(" where url in (");

        int i;
        // All but the last entry are added only when non-empty, each followed by a comma; the last
        // is added unconditionally, so the list never ends in a comma. For ["a", "", "b"] this
        // gives " where url in ('a','b')", and a single entry skips the loop.
        for (i = 0; i < url.size() - 1; i++) {
            if (!StringUtil.isEmpty(url.get(i))) {
                result.append("'");
                result.append(escapeSql(url.get(i)));
                result.append("',");
            }
        }
        result.append(new StringBuilder("'").append(escapeSql(url.get(i))).append("'").toString());
        result.append(")");
        return result.toString();
    }

    // Doubles single quotes so a value cannot close the SQL string literal
    private String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
