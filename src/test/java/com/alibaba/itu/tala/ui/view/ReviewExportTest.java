/*
 * Exports the review issues that match a severity search to an Excel workbook and reads the file
 * back with JXL to check it. The test runs the same paged ReviewIssueHandler query that the list's
 * export uses and passes the result to ReviewExportSaveDialog.setReviewIssues. It then calls
 * saveFile directly. The Shell only serves as the dialog's parent, and it is released in the
 * finally block along with the temp file.
 */
package com.alibaba.itu.tala.ui.view;

import static com.alibaba.itu.tala.TestSupport.DB;
import static com.alibaba.itu.tala.TestSupport.addIssue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.database.ReviewIssueHandler;
import com.alibaba.itu.tala.ui.view.list.ReviewPageProvider;

import java.io.File;
import java.util.Arrays;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

/**
 * Export the issues that match the search to an .xls file. The SWT FileDialog of SaveDialog.open() cannot be
 * driven, so the test makes the query ReviewListView.handleExport makes and hands the file to saveFile.
 */
public class ReviewExportTest {

    @Before
    public void setUp() {
        TestSupport.resetDb();
    }

    @Test
    public void exportWritesTheMatchingIssuesToAnXlsFile() throws Exception {
        long first = addIssue("shop", "/demo/src/Main.java", 3, "null check", "major", "open", "program logic", "alice");
        addIssue("shop(7)", "/demo/src/Util.java", 9, "leak", "major", "resolved", "other", "carol");
        addIssue("shop", "/demo/src/Main.java", 4, "typo", "minor", "open", "other", "alice");
        // Spreads the modification times by insertion order: each row gets now plus (review_id
        // minus the first id) minutes. So the leak issue is one minute newer than the null check
        // issue and is exported first.
        DB.exec("update tala_review_issue set gmt_modified=date_add(now(), interval review_id - ? minute)", first);

        ReviewPageProvider pages = new ReviewPageProvider();
        // One page, starting at 0 and as large as the export cap, so the query returns every
        // matching issue up to that cap.
        pages.setPageLimit(ReviewExportSaveDialog.MAX_EXPORT_NUM);
        pages.setPageStart(0);
        Shell shell = new Shell(Display.getCurrent());
        File file = File.createTempFile("tala-export", ".xls");
        try {
            ReviewExportSaveDialog dialog = new ReviewExportSaveDialog(shell);
            dialog.setReviewIssues(ReviewIssueHandler.getInstance().getReviewList(pages, "severity:major", null));
            assertTrue(dialog.saveFile(file));

            Workbook book = Workbook.getWorkbook(file);
            Sheet sheet = book.getSheet(0);
            assertEquals("Review List", sheet.getName());
            // A header row plus the two major issues; the search leaves out the minor typo issue.
            assertEquals(3, sheet.getRows());
            assertArrayEquals(new String[] { "project", "reviewer", "assigned to", "target file", "summary", "status", "type",
                    "severity", "create time", "description" }, texts(sheet.getRow(0)));
            String[] newest = texts(sheet.getRow(1));
            assertArrayEquals(new String[] { "shop(7)", "carol", "bob", "/demo/src/Util.java", "leak", "resolved", "other",
                    "major" }, Arrays.copyOf(newest, 8));
            // The create time is checked only for its yyyy-MM-dd HH:mm:ss shape, since it depends
            // on when the row was inserted.
            assertTrue(newest[8], newest[8].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
            assertEquals("d leak", newest[9]);
            // Column 4 is the summary and row 2 is the older of the two issues.
            assertEquals("null check", sheet.getCell(4, 2).getContents());
            book.close();

            // a file that cannot be written is reported as not saved
            assertFalse(dialog.saveFile(new File(file.getPath() + ".missing", "x.xls")));
        } finally {
            file.delete();
            shell.dispose();
        }
    }

    private static String[] texts(Cell[] cells) {
        String[] texts = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            texts[i] = cells[i].getContents();
        }
        return texts;
    }
}
