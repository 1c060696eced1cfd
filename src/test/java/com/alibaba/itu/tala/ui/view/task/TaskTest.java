package com.alibaba.itu.tala.ui.view.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.itu.tala.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The task view of the workspace's SVN roots; AOne login, pass / reject, WW notice. */
public class TaskTest {
    private static final String URL = TestSupport.SVN + "/trunk";
    private static final String OTHER = "http://127.0.0.1:8089/svn/other/trunk";
    private static final String REVIEWERS = "[\"alice\",\"bob\"]";
    private static final String REVIEWER = "ReviewerDefault";

    private final IPreferenceStore prefs = TestSupport.prefs();
    private String savedReviewer;
    private String run;

    @Before
    public void setUp() throws Exception {
        savedReviewer = prefs.getString(REVIEWER);
        TestSupport.resetDb();
        TestSupport.project("demo");
        TaskViewerAction.hasLogin = false;
        new TaskPageProvider().setPageStart(0);
        run = Long.toString(System.nanoTime(), 36);
    }

    @After
    public void tearDown() {
        IViewPart view = TestSupport.page().findView(TaskView.VIEW_ID);
        if (view != null) {
            TestSupport.page().hideView(view);
        }
        TaskViewerAction.hasLogin = false;
        new TaskPageProvider().setPageStart(0);
        prefs.setValue(REVIEWER, savedReviewer);
    }

    @Test
    public void taskViewListsTheWorkspaceTasksPagedAndSorted() throws Exception {
        for (int n = 1; n <= 16; n++) {
            task(n, n % 3, REVIEWERS, URL);
        }
        String other = task(17, 0, REVIEWERS, OTHER);
        prefs.setValue(REVIEWER, "alice");
        TaskView view = show();
        Table table = view.getViewer().getTable();
        assertEquals("AOne user alice, tasks: 16", view.getContentDescription());
        assertEquals(15, table.getItemCount());
        assertEquals(id(16), table.getItem(0).getText(0));
        assertEquals("Passed", table.getItem(0).getText(4));
        assertTrue(TaskViewerAction.NEXT.isEnabled());
        assertFalse(TaskViewerAction.PREVIOUS.isEnabled());
        List<String> listed = ids(table);

        TaskViewerAction.NEXT.run();
        assertEquals(1, table.getItemCount());
        assertEquals(id(1), table.getItem(0).getText(0));
        assertFalse(TaskViewerAction.NEXT.isEnabled());
        assertTrue(TaskViewerAction.PREVIOUS.isEnabled());
        listed.addAll(ids(table));
        assertEquals(16, listed.size());
        assertFalse(listed.contains(other));

        TaskViewerAction.PREVIOUS.run();
        table.getColumn(0).notifyListeners(SWT.Selection, new Event());
        assertEquals(id(1), table.getItem(0).getText(0));
        assertEquals(id(15), table.getItem(14).getText(0));
        TaskViewerAction.REFRESH.run();
        assertEquals(id(16), table.getItem(0).getText(0));
    }

    @Test
    public void loginThenPassStoresTheResultInAOneAndTheDatabase() throws Exception {
        String id = task(1, 0, REVIEWERS, URL);
        prefs.setValue(REVIEWER, "");
        TaskView view = show();
        List<String> login = TestSupport.answerDialog("Login", "alice");
        TaskViewerAction.LOGIN.run();
        assertTrue(login.toString(), login.contains("AOne Login"));
        assertEquals("alice", prefs.getString(REVIEWER));
        assertTrue(TaskViewerAction.hasLogin);
        assertEquals("AOne user alice, tasks: 1", view.getContentDescription());

        select(view, id);
        List<String> confirm = TestSupport.answerDialog("OK");
        TaskViewerAction.PASS.run();
        assertTrue(confirm.toString(), confirm.contains("Pass the selected review task?"));
        assertTrue(TestSupport.standIn("results").contains(result(id, 1)));
        assertEquals(1, status(id));
        assertEquals("Passed", view.getViewer().getTable().getItem(0).getText(4));
    }

    @Test
    public void passRejectAndNoticeFollowTheTaskRules() throws Exception {
        String notMine = task(1, 0, "[\"bob\"]", URL);
        String handled = task(2, 0, REVIEWERS, URL);
        String rejected = task(3, 0, REVIEWERS, URL);
        prefs.setValue(REVIEWER, "alice");
        TaskView view = show();
        String results = TestSupport.standIn("results");

        select(view, notMine);
        List<List<String>> seen = TestSupport.answerInTurn(new String[] { "Review Task", "OK" },
                new String[] { "Review Task", "OK" });
        TaskViewerAction.PASS.run();
        assertTrue(seen.toString(), seen.get(1).contains("You are not a code reviewer of this task."));
        assertEquals(0, status(notMine));

        select(view, handled);
        TestSupport.DB.exec("update tala_task set TASK_STATUS=2 where TASK_ID=?", handled);
        seen = TestSupport.answerInTurn(new String[] { "Review Task", "OK" }, new String[] { "Review Task", "OK" });
        TaskViewerAction.PASS.run();
        assertTrue(seen.toString(), seen.get(1).contains("The task has already been handled."));
        assertEquals(2, status(handled));
        assertEquals(results, TestSupport.standIn("results"));

        // Reject through the view's own toolbar item: enabled for a task not handled, disabled once rejected
        ToolItem reject = TestSupport.toolItem(view, TaskViewerAction.REJECT);
        select(view, rejected);
        assertTrue(reject.getEnabled());
        List<String> confirm = TestSupport.answerDialog("OK");
        reject.notifyListeners(SWT.Selection, new Event());
        assertTrue(confirm.toString(), confirm.contains("Reject the selected review task?"));
        assertEquals(2, status(rejected));
        assertTrue(TestSupport.standIn("results").contains(result(rejected, 2)));
        select(view, notMine);
        assertTrue(reject.getEnabled());
        select(view, rejected);
        assertFalse(reject.getEnabled());

        String before = TestSupport.standIn("messages");
        List<String> info = TestSupport.answerDialog("OK");
        TaskViewerAction.WWNOTIFY.run();
        assertTrue(info.toString(), info.contains("The notice was sent to the code reviewers."));
        String added = TestSupport.standIn("messages").substring(before.length() - 1);
        assertEquals(added, 2, added.split("\"receiver\":").length - 1);
        assertTrue(added, added.contains("\"receiver\":\"alice\""));
        assertTrue(added, added.contains("\"receiver\":\"bob\""));
        assertTrue(added, added.contains("[proj3]"));
    }

    /** An AOne answer that is not a JSON object (a proxy's page, an empty body) fails the call, with a message. */
    @Test
    public void answersThatAreNotJsonFailLoginAndPass() throws Exception {
        String id = task(1, 0, REVIEWERS, URL);
        prefs.setValue(REVIEWER, "");
        TaskView view = show();
        final String[] body = { "<html>maintenance</html>" };
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body[0].isEmpty() ? -1 : body[0].length());
            exchange.getResponseBody().write(body[0].getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        proxy.start();
        String[] keys = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
        String[] old = { System.getProperty(keys[0]), System.getProperty(keys[1]), System.getProperty(keys[2]) };
        String[] values = { "127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "" };
        try {
            for (int i = 0; i < keys.length; i++) {
                System.setProperty(keys[i], values[i]);
            }
            List<List<String>> seen = TestSupport.answerInTurn(new String[] { "AOne Login", "Login", "bob" },
                    new String[] { "Review Task", "OK" });
            TestSupport.toolItem(view, TaskViewerAction.LOGIN).notifyListeners(SWT.Selection, new Event());
            assertTrue(seen.toString(), seen.get(1).contains("The AOne login failed: unknown account."));
            assertFalse(TaskViewerAction.hasLogin);
            assertEquals("", prefs.getString(REVIEWER));

            body[0] = "";
            prefs.setValue(REVIEWER, "alice");
            TaskViewerAction.hasLogin = true;
            select(view, id);
            seen = TestSupport.answerInTurn(new String[] { "Review Task", "OK" }, new String[] { "Review Task", "OK" });
            TestSupport.toolItem(view, TaskViewerAction.PASS).notifyListeners(SWT.Selection, new Event());
            assertTrue(seen.toString(), seen.get(1).contains("The AOne server could not be reached or refused the request."));
            assertEquals(0, status(id));
        } finally {
            for (int i = 0; i < keys.length; i++) {
                if (old[i] == null) {
                    System.clearProperty(keys[i]);
                } else {
                    System.setProperty(keys[i], old[i]);
                }
            }
            proxy.stop(0);
        }
    }

    private TaskView show() throws Exception {
        return (TaskView) TestSupport.page().showView(TaskView.VIEW_ID);
    }

    private String id(int n) {
        return String.format("%s-%02d", run, n);
    }

    /** A task of the given SVN URL, modified n minutes after the one before it. */
    private String task(int n, int status, String reviewers, String url) {
        TestSupport.DB.exec("insert into tala_task(TASK_ID,PROJECT_NAME,PROJECT_ID,INITIATOR,CODE_REVIEWERS,TASK_STATUS,"
                + "REVIEW_SCOPE,GMT_CREATED,GMT_MODIFIED) values(?,?,?,'carol',?,?,'src',now(),now() - interval ? minute)",
                id(n), "proj" + n, "p" + n, reviewers, status, 100 - n);
        TestSupport.DB.exec("insert into tala_svn(task_id,url) values(?,?)", id(n), url);
        return id(n);
    }

    private static String result(String id, int result) {
        return "\"taskId\":\"" + id + "\",\"projectId\":\"p" + id.substring(id.length() - 1) + "\",\"reviewer\":\"alice\","
                + "\"result\":\"" + result + "\"";
    }

    private static int status(String id) {
        return ((Number) TestSupport.DB.rows("select TASK_STATUS from tala_task where TASK_ID=?", id).get(0)
                .get("TASK_STATUS")).intValue();
    }

    private static List<String> ids(Table table) {
        List<String> ids = new ArrayList<String>();
        for (TableItem item : table.getItems()) {
            ids.add(item.getText(0));
        }
        return ids;
    }

    /** Selects the task's row as a click does (the viewer's selection listeners run). */
    private static void select(TaskView view, String id) {
        Table table = view.getViewer().getTable();
        table.deselectAll();
        for (TableItem item : table.getItems()) {
            if (id.equals(item.getText(0))) {
                table.setSelection(item);
                Event click = new Event();
                click.item = item;
                table.notifyListeners(SWT.Selection, click);
            }
        }
        assertEquals(id, table.getSelection()[0].getText(0));
    }
}
