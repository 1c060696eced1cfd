package com.alibaba.itu.tala.ui.preference;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * The table's rows: the list of reviewers given to the viewer as its input.
 */
public class ReviewerConfigPageContentProvider extends ArrayContentProvider {
}
