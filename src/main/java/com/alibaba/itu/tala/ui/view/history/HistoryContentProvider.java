package com.alibaba.itu.tala.ui.view.history;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * The table's rows: the list of history entries given to the viewer as its input.
 */
public class HistoryContentProvider extends ArrayContentProvider {
}
