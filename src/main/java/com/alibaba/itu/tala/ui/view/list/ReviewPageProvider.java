package com.alibaba.itu.tala.ui.view.list;

/**
 * Paging of the review list. Each instance keeps its own total and offset, so the review list
 * and the task view never share a page.
 */
public class ReviewPageProvider {
	private int reviewTotal = 0;
	private int pageStart = 0;
	private int pageLimit = 15;

	public boolean hasNextPage() {
		return (pageStart + pageLimit) < reviewTotal;
	}

	public boolean hasPreviousPage() {
		return pageStart > 0;
	}

	public void nextPage() {
		// With a total of 20 and a limit of 15, start moves from 0 to 15.
		pageStart += pageLimit;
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
		// A negative total is ignored and the previous value kept.
		if (reviewTotal < 0) {
			return;
		}
		this.reviewTotal = reviewTotal;
	}

	public int getPageStart() {
		return pageStart;
	}

	public void setPageStart(int pageStart) {
		// A negative start is clamped to 0.
		this.pageStart = pageStart < 0 ? 0 : pageStart;
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}
}
