/*
 * Checks how SuperReviewerHandler picks a project's super reviewer from seeded issues, and how it
 * grades a list of issues. The handler is a shared singleton that keeps results between calls.
 * That is why setUp, and the test itself after changing the table, clear its cache.
 */
package com.alibaba.itu.tala.database;

import static com.alibaba.itu.tala.TestSupport.DB;
import static com.alibaba.itu.tala.TestSupport.GROUP;
import static com.alibaba.itu.tala.TestSupport.addIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.model.ReviewIssue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The super reviewer of a project is the reviewer whose live issues there score highest. */
public class SuperReviewerHandlerTest {

    @Before
    public void setUp() {
        TestSupport.resetDb();
        SuperReviewerHandler.getInstance().clearCache();
    }

    @Test
    public void superReviewerIsTheReviewerWithTheHighestGradeInTheProject() {
        addIssue("shop", "/demo/src/Main.java", 1, "a", "critical", "open", "coding standards", "alice"); // 20 + 15
        addIssue("shop", "/demo/src/Main.java", 2, "b", "minor", "open", "other", "bob");               // 12 + 10
        addIssue("shop", "/demo/src/Main.java", 3, "c", "minor", "closed", "other", "bob");             // 12 + 10
        addIssue("mall", "/demo/src/Main.java", 4, "d", "critical", "open", "good", "carol");           // other project
        // Bob's two issues score 22 each, 44 in all against alice's 35, so closed issues still
        // count; carol's issue belongs to another project and is ignored.
        assertEquals("bob", SuperReviewerHandler.getInstance().getSuperReviewerByProject(GROUP, "shop"));

        // deleted issues do not count, once the cache is cleared as the review list does on refresh
        DB.exec("update tala_review_issue set is_deleted='1' where summary='c'");
        SuperReviewerHandler.getInstance().clearCache();
        // With c deleted, bob is left with 22, below alice's 35.
        assertEquals("alice", SuperReviewerHandler.getInstance().getSuperReviewerByProject(GROUP, "shop"));
        // a project without live issues has no super reviewer
        assertNull(SuperReviewerHandler.getInstance().getSuperReviewerByProject(GROUP, "none"));
    }

    @Test
    public void gradeAddsTypeAndSeverityTypesWithSpacesAndUnknownTypesDefault() {
        ReviewIssue spaced = issue("unit test", "major");  // 10 + 17
        ReviewIssue unknown = issue("weird", "trivial");   // default 10 + 10
        ReviewIssue none = issue(null, "critical");        // default 10 + 20
        // Each issue scores its type plus its severity: 27 + 20 + 30 = 77. A type containing a
        // space, an unknown type and a null type are all graded without error.
        assertEquals(27 + 20 + 30, SuperReviewerHandler.getInstance().calculateGrade(Arrays.asList(spaced, unknown, none)));
    }

    /**
     * Only type and severity are set; the other fields stay as the constructor leaves them.
     */
    private static ReviewIssue issue(String type, String severity) {
        ReviewIssue issue = new ReviewIssue("/demo/src/Main.java", 1, null);
        issue.setType(type);
        issue.setSeverity(severity);
        return issue;
    }
}
