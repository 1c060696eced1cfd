/*
 * Supplies the cell text for the reviewer table and one shared icon per row. Column indices 0 to 3
 * map to name, group key, account id and notify, in the order ReviewerConfigPage creates its
 * columns.
 */
package com.alibaba.itu.tala.ui.preference;

import com.alibaba.itu.tala.model.Reviewer;
import com.alibaba.itu.tala.util.ResourceI18n;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This class used to provide label text and image for viewer.
 * 
 */
public class ReviewerConfigPageLabelProvider extends LabelProvider implements ITableLabelProvider {

    /**
     * The stored notify value that means yes, the same "1" that ReviewerConfigDialog writes.
     */
    public static final String NOTIFY_YES = "1";

    public String getColumnText(Object obj, int index) {

        if (obj instanceof Reviewer) {
            Reviewer reviewer = (Reviewer) obj;
            switch (index) {
                case 0:
                    return reviewer.getReviewerName();
                case 1:
                    return reviewer.getGroupKey();
                case 2:
                    return reviewer.getAccountId();
                case 3:
                    // Any other value, including null, shows the localized "no" text.
                    return NOTIFY_YES.equals(reviewer.getIsNotify()) ? ResourceI18n.get("ReviewerConfig.isNotify.yes")
                        : ResourceI18n.get("ReviewerConfig.isNotify.no");
                default:
                    break;
            }
        }
        // Non-Reviewer elements and indices above 3 get null.
        return null;
    }

    public Image getColumnImage(Object obj, int index) {
        return null;
    }

    /**
     * Every element gets the same workbench-owned shared image, so nothing here needs disposing.
     */
    public Image getImage(Object obj) {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
    }

}
