package com.alibaba.itu.tala.ui.marker;

import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.model.Severity;
import com.alibaba.itu.tala.repo.RepoClientService;
import com.alibaba.itu.tala.ui.view.list.ReviewListViewAction;
import com.alibaba.itu.tala.util.TalaLogger;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Review markers on workspace files: one marker per live, not closed review issue of the file.
 */
public class ReviewMarker {
	/**
	 * Marker type declared in plugin.xml as a subtype of org.eclipse.core.resources.textmarker.
	 */
	public static final String MARKER_TYPE = "com.alibaba.itu.tala.reviewmarker";
	public static final String REVIEW_ID = "reviewId";

	private static TalaLogger log = TalaLogger.getLogger();

	/**
	 * Rebuilds the markers of the issue's target file, so an edited, closed or deleted issue is
	 * shown as it is now stored.
	 */
	public static void updateMarker(ReviewIssue issue) {
		IFile file = ReviewListViewAction.getTargetFile(issue);
		if (file != null && file.exists()) {
			updateMarkers(file);
		}
	}

	/**
	 * Deletes the review markers of the file, then adds one for each issue stored for its
	 * workspace path or its svn url.
	 */
	public static void updateMarkers(IFile file) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
			String svnUrl = null;
			if (file.getLocation() != null) {
				svnUrl = RepoClientService.getInstance().getUrl(file.getLocation().toOSString());
			}
			// The query leaves out deleted and closed issues; no issue gives null.
			List<ReviewIssue> issues = ReviewIssueHandler.getInstance().getReviewListByFile(
				file.getFullPath().toString(), svnUrl);
			if (issues == null) {
				return;
			}
			for (ReviewIssue issue : issues) {
				IMarker marker = file.createMarker(MARKER_TYPE);
				marker.setAttribute(IMarker.LINE_NUMBER, issue.getLineNumber());
				marker.setAttribute(IMarker.MESSAGE, issue.getSummary());
				marker.setAttribute(IMarker.SEVERITY, getMarkerSeverity(issue.getSeverity()));
				marker.setAttribute(REVIEW_ID, issue.getReviewId());
			}
		} catch (CoreException e) {
			log.error("update review markers error.", e);
		}
	}

	/**
	 * critical and major are errors, normal is a warning, the rest are infos.
	 */
	private static int getMarkerSeverity(String severity) {
		if (Severity.critical.name().equals(severity) || Severity.major.name().equals(severity)) {
			return IMarker.SEVERITY_ERROR;
		} else if (Severity.normal.name().equals(severity)) {
			return IMarker.SEVERITY_WARNING;
		}
		return IMarker.SEVERITY_INFO;
	}
}
