/*
 * Supplies the table text for ReviewIssue rows by mapping column index 0 to 7 to id, project,
 * summary, severity, status, assignee, reviewer and modified text. Any other object or index
 * yields null. Column images are never provided, and getImage returns the workbench's shared
 * element icon.
 */
package com.alibaba.itu.tala.ui.view.list;

import com.alibaba.itu.tala.model.ReviewIssue;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ReviewLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	/**
	 * show table cell text
	 */
	public String getColumnText(Object obj, int index) {
		if (obj instanceof ReviewIssue) {
			ReviewIssue review = (ReviewIssue) obj;
			// The index order matches the order in which ReviewListPart.createColumns creates its
			// eight columns.
			switch (index) {
			case 0:
				// The id is converted with String.valueOf, so it is never null here, whereas the
				// other fields are passed through as returned.
				return String.valueOf(review.getReviewId());
			case 1:
				return review.getProject();
			case 2:
				return review.getSummary();
			case 3:
				return review.getSeverity();
			case 4:
				return review.getStatus();
			case 5:
				return review.getAssignedTo();
			case 6:
				return review.getReviewer();
			case 7:
				return review.getStrModified();
			default:
				break;
			}
		}
		return null;
	}

	public Image getColumnImage(Object obj, int index) {
		return null;
	}

	public Image getImage(Object obj) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(
				ISharedImages.IMG_OBJ_ELEMENT);
	}
}
