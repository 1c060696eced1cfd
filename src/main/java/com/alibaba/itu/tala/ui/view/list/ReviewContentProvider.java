package com.alibaba.itu.tala.ui.view.list;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * The table's rows: the list of review issues given to the viewer as its input.
 */
public class ReviewContentProvider extends ArrayContentProvider {
}
