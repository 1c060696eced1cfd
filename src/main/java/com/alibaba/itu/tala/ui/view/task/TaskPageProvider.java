/*
 * Keeps paging state for the task list: an offset and a total shared by all instances through
 * static fields, plus a per-instance page size and the current page's tasks. Callers set the
 * total, move with nextPage or previousPage, and read the start and limit to build a query's limit
 * clause.
 */
package com.alibaba.itu.tala.ui.view.task;

import com.alibaba.itu.tala.model.Task;

import java.util.List;

public class TaskPageProvider {
    private static int reviewTotal = 0;
    private static int pageStart = 0;

    private int pageLimit = 15;
    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }

    public boolean hasNextPage() {
        // With total 40, start 30 and limit 15, 45 is not below 40, so there is no next page.
        if ((pageStart + pageLimit) < reviewTotal) {
            return true;
        } else {
            return false;
        }

    }

    public boolean hasPreviousPage() {
        if (pageStart > 0) {
            return true;
        } else {
            return false;
        }

    }

    public void nextPage() {
        pageStart += pageLimit;

        // Clamps an overshoot to the last row, e.g. total 20, start 15 and limit 15 give 19.
        if (pageStart > reviewTotal) {
            pageStart = reviewTotal - 1;
        }

    }

    public void previousPage() {
        pageStart -= pageLimit;
        if (pageStart < 0) {
            pageStart = 0;
        }

    }

    public int getReviewTotal() {
        return reviewTotal;
    }

    public void setReviewTotal(int reviewTotal) {
        // A negative total is ignored and the previous total kept.
        if (reviewTotal < 0) {
            return;
        }
        TaskPageProvider.reviewTotal = reviewTotal;
    }

    public int getPageStart() {
        return pageStart;
    }

    public void setPageStart(int pageStart) {
        if (pageStart < 0) {
            pageStart = 0;
        }
        TaskPageProvider.pageStart = pageStart;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

}
