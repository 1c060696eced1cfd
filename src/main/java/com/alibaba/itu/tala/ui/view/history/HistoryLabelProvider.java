/*
 * Supplies the column texts for the history table from HistoryEntry objects. Column 0 is a row
 * number computed from a static counter shared by every instance; resetRowIndex puts that counter
 * back to zero. The other columns show project, file with revision range, path, author and a
 * "yyyy-MM-dd HH:mm" date. Every row uses the workbench's shared element image.
 */
package com.alibaba.itu.tala.ui.view.history;

import com.alibaba.itu.tala.repo.HistoryEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The Class HistoryLabelProvider.
 */
public class HistoryLabelProvider extends LabelProvider implements ITableLabelProvider {
    
    /** The row index. */
    private static int rowIndex = 0;
    
    /** The dt format. */
    private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object obj, int index) {
        if (obj instanceof HistoryEntry) {
            HistoryEntry history = (HistoryEntry) obj;
            switch (index) {
            case 0:
                // The active view is read on each call, so a table must be showing. The result is
                // the incremented counter minus the current item count: with rowIndex at 5 and 3
                // items, it returns 6 - 3 = 3.
                int itemCount = HistoryListView.getActiveView().getTable().getItemCount();
                return String.valueOf(++rowIndex - itemCount);
            case 1:
                return history.getProjectName();
            case 2:
                // String.valueOf turns a null file name into "null"; the output reads, for
                // example, "Foo.java 10:15" for revisions 10 to 15.
                return new StringBuilder(String.valueOf(history.getFileName())).append(" ")
                        .append(history.getStartRevision()).append(":")
                        .append(history.getLastRevision()).toString();
            case 3:
                return history.getPathOfProject();
            case 4:
                return history.getChangedAuthor();
            case 5:
                return format(history.getChangedDate());
            }
        }
        // A null result is given for any object that is not a HistoryEntry or for a column index
        // outside 0 to 5.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java .lang.Object, int)
     */
    public Image getColumnImage(Object obj, int index) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    public Image getImage(Object obj) {
        // The image belongs to the workbench's shared registry, so this provider never disposes
        // it.
        return PlatformUI.getWorkbench().getSharedImages()
                .getImage(ISharedImages.IMG_OBJ_ELEMENT);
    }

    /**
     * Format.
     * 
     * @param date
     *            the date
     * @return the string
     */
    private String format(Date date) {
        if (date == null) {
            // A missing date leaves the cell empty instead of failing in SimpleDateFormat.
            return null;
        }
        return dtFormat.format(date);
    }

    /**
     * Reset row index.
     */
    public static void resetRowIndex() {
        rowIndex = 0;
    }

}
