/*
 * Exercises ReviewIssueHandler against the seeded database. Each test starts from resetDb and
 * inserts issues through TestSupport.addIssue or through the handler. It then compares the ids the
 * handler returns for a search string or a sort column with the expected ids. The count query and
 * the list query are checked together, so the two must agree on every search. A separate test
 * checks the paging bounds of ReviewPageProvider at 15 rows per page, as the asserted page starts
 * show.
 */
package com.alibaba.itu.tala.database;

import static com.alibaba.itu.tala.TestSupport.DB;
import static com.alibaba.itu.tala.TestSupport.GROUP;
import static com.alibaba.itu.tala.TestSupport.SVN;
import static com.alibaba.itu.tala.TestSupport.addIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.view.list.ReviewPageProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** The rules the review list rests on: search, sort, task id, paging, issues of a file, soft delete. */
public class ReviewIssueHandlerTest {
    private final ReviewIssueHandler handler = ReviewIssueHandler.getInstance();

    @Before
    public void setUp() {
        TestSupport.resetDb();
    }

    @Test
    public void searchPrefixesAndFreeTextBindTheirValues() {
        // Issue a is critical, open and assigned to bob. Issue b's project has a number in
        // parentheses and is closed. Issue c is resolved, then reassigned to erin with a fixed
        // modified date. The next two rows move to group g2 or are soft-deleted, and must never
        // appear.
        long a = addIssue("alpha", "/demo/src/Main.java", 3, "null check missing", "critical", "open", "program logic", "alice");
        long b = addIssue("beta(12)", "/demo/src/Util.java", 5, "rename field", "minor", "closed", "clarity", "carol");
        long c = addIssue("alpha", "/demo/README.txt", 1, "typo", "normal", "resolved", "other", "dave");
        DB.exec("update tala_review_issue set assigned_to='erin', gmt_modified='2020-02-03 04:05:06' where review_id=?", c);
        long other = addIssue("alpha", "/demo/src/Main.java", 1, "typo", "critical", "open", "other", "alice");
        DB.exec("update tala_review_issue set group_key='g2' where review_id=?", other);
        long gone = addIssue("alpha", "/demo/src/Main.java", 2, "typo", "critical", "open", "other", "alice");
        DB.exec("update tala_review_issue set is_deleted='1' where review_id=?", gone);

        // An empty search returns a, b and c only, so neither the g2 row nor the deleted row shows
        // up.
        expect("", a, b, c);
        expect("severity:critical", a);
        // Prefix names are matched regardless of case.
        expect("SEVERITY:critical", a);
        // Severity is matched exactly, so a partial value finds nothing; summary, description,
        // project and reviewer match on substrings.
        expect("severity:crit");
        expect("status:closed", b);
        expect("assigned to:erin", c);
        expect("Assigned To:bob", a, b);
        expect("summary:check", a);
        expect("description:rename", b);
        expect("project:alpha", a, c);
        // Parentheses in the value are matched literally.
        expect("project:(12)", b);
        expect("reviewer:car", b);
        expect("modified date:2020-02-03", c);
        expect("id:" + a, a);
        expect("Id:" + b, b);
        // free text: severity, status, assigned to (equal), summary, description, project (like)
        expect("critical", a);
        expect("resolved", c);
        expect("erin", c);
        expect("null ch", a);
        // The description "d typo" also belongs to the g2 row and the deleted row, so this shows
        // that both filters apply to free text too.
        expect("d typo", c);
        expect("beta", b);
        expect("nothing like this");
    }

    @Test
    public void sortTextIsCheckedBeforeItReachesTheQuery() {
        long x1 = addIssue("p", "/demo/src/Main.java", 1, "b", "major", "open", "other", "alice");
        long x2 = addIssue("p", "/demo/src/Main.java", 2, "c", "minor", "open", "other", "alice");
        long x3 = addIssue("p", "/demo/src/Main.java", 3, "a", "major", "open", "other", "alice");
        // Dates are offset by review_id from x1: x1 falls on Jan 1 and x2 on Jan 2, and x3 is then
        // moved to Jan 9. The default order, newest modified first, is therefore x3, x2, x1.
        DB.exec("update tala_review_issue set gmt_modified=date_add('2021-01-01', interval review_id - ? day)", x1);
        DB.exec("update tala_review_issue set gmt_modified='2021-01-09' where review_id=?", x3);
        List<Long> byDefault = Arrays.asList(x3, x2, x1);

        assertEquals(byDefault, ids(null));
        // The summaries are b, c and a, so descending gives x2, x1, x3. A leading space is
        // accepted. Severity major (x1, x3) sorts before minor (x2), then summary descending
        // within major gives x1, x3, x2.
        assertEquals(Arrays.asList(x2, x1, x3), ids("summary desc"));
        assertEquals(Arrays.asList(x1, x2, x3), ids(" review_id asc"));
        assertEquals(Arrays.asList(x1, x3, x2), ids("severity asc, summary desc"));
        // Any text that is not a plain list of columns and directions falls back to the default
        // order; the table still holds all three rows afterwards.
        for (String bad : new String[] { "summary; delete from tala_review_issue", "summary desc --", "(select 1)",
                "summary desc,", "if(1,summary,project)", "summary sideways" }) {
            assertEquals(bad, byDefault, ids(bad));
        }
        assertEquals(3, handler.getReviewCount(""));
    }

    @Test
    public void taskIdIsTakenFromTheProjectNameOnAddAndUpdate() {
        ReviewIssue issue = new ReviewIssue("/demo/src/Main.java", 4, "why");
        issue.setGroupKey(GROUP);
        issue.setTargetFileUrl(SVN + "/trunk/src/Main.java");
        issue.setProject("shop(123)");
        issue.setReviewer("alice");
        issue.setAssignedTo("bob");
        issue.setSummary("s");
        // The task id is the digits inside the first parentheses: "shop(123)" gives "123" and
        // "Foo(42) bar(7)" gives "42". "v2 (beta)" has no digits there, so it gives an empty id,
        // while the project name is stored unchanged.
        assertTrue(handler.addReviewIssue(issue));
        long id = (Long) DB.rows("select max(review_id) id from tala_review_issue").get(0).get("id");
        assertEquals("123", taskId(id));

        ReviewIssue stored = handler.getReviewIssue(String.valueOf(id));
        stored.setProject("Foo(42) bar(7)");
        assertTrue(handler.updateReviewIssue(stored));
        assertEquals("42", taskId(id));
        stored.setProject("v2 (beta)");
        assertTrue(handler.updateReviewIssue(stored));
        assertEquals("", taskId(id));
        assertEquals("v2 (beta)", handler.getReviewIssue(String.valueOf(id)).getProject());
    }

    @Test
    public void pageProviderStopsAtBothEnds() {
        ReviewPageProvider pages = new ReviewPageProvider();
        assertFalse(pages.hasNextPage());
        assertFalse(pages.hasPreviousPage());
        // At 15 rows per page, 17 rows give page starts 0 and 15; going back twice stops at 0.
        pages.setReviewTotal(17);
        assertTrue(pages.hasNextPage());
        assertFalse(pages.hasPreviousPage());
        pages.nextPage();
        assertEquals(15, pages.getPageStart());
        assertFalse(pages.hasNextPage());
        assertTrue(pages.hasPreviousPage());
        pages.previousPage();
        pages.previousPage();
        assertEquals(0, pages.getPageStart());
        assertFalse(pages.hasPreviousPage());

        // Exactly 15 or 30 rows fill their last page, with no empty page after it; 31 rows add a
        // third page starting at 30.
        pages.setReviewTotal(15);
        assertFalse(pages.hasNextPage());
        pages.setReviewTotal(30);
        pages.nextPage();
        assertEquals(15, pages.getPageStart());
        assertFalse(pages.hasNextPage());
        pages.setReviewTotal(31);
        assertTrue(pages.hasNextPage());
        pages.nextPage();
        assertEquals(30, pages.getPageStart());
        assertFalse(pages.hasNextPage());
    }

    /**
     * Checks the count and the contents of the first page, comparing sets so order is ignored; the
     * sort column is null.
     */
    private void expect(String search, long... expected) {
        List<Long> want = new ArrayList<Long>();
        for (long id : expected) {
            want.add(id);
        }
        assertEquals(search, want.size(), handler.getReviewCount(search));
        assertEquals(search, new TreeSet<Long>(want), new TreeSet<Long>(idsOf(handler.getReviewList(new ReviewPageProvider(), search, null))));
    }

    /**
     * Keeps the handler's order, unlike expect.
     */
    private List<Long> ids(String sortCol) {
        return idsOf(handler.getReviewList(new ReviewPageProvider(), "", sortCol));
    }

    /**
     * A null list counts as no rows.
     */
    private static List<Long> idsOf(List<ReviewIssue> issues) {
        List<Long> ids = new ArrayList<Long>();
        if (issues != null) {
            for (ReviewIssue issue : issues) {
                ids.add((long) issue.getReviewId());
            }
        }
        return ids;
    }

    /**
     * Reads task_id straight from the table, bypassing the handler.
     */
    private static String taskId(long id) {
        return (String) DB.rows("select task_id from tala_review_issue where review_id=?", id).get(0).get("task_id");
    }
}
