package com.alibaba.itu.tala.ui.view.history;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the history table's rows from the List of HistoryEntry given as input.
 */
public class HistoryContentProvider implements IStructuredContentProvider {

    public Object[] getElements(Object parent) {
        // Any input other than a List, null included, shows an empty table.
        if (parent instanceof List) {
            return ((List<?>) parent).toArray();
        }
        return new Object[0];
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
