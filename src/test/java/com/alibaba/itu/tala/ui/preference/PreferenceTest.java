/*
 * Drives the General and Reviewer preference pages inside the workbench by opening them, without
 * blocking, in a real preference dialog. It sets widget fields reached through reflection or
 * button text and presses buttons by sending Selection events. TestSupport timers answer the modal
 * boxes those presses open. The plug-in's preference store is shared, so the three group keys are
 * saved before each test and restored after it. Results are checked in the widgets, the database
 * and the store. The last test opens the property dialog for an issue selected in the review list
 * view.
 */
package com.alibaba.itu.tala.ui.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.itu.tala.TestSupport;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The General and Reviewer preference pages, the property page of a review issue. */
public class PreferenceTest {
    /**
     * Preference page ids passed to PreferencesUtil; each picks the page the dialog shows.
     */
    private static final String GENERAL = "com.alibaba.itu.tala.ui.preference.GeneralPreferencePage";
    private static final String REVIEWERS = "com.alibaba.itu.tala.ui.preference.ReviewerConfigPage";
    private static final String[] KEYS = { GeneralPreferencePage.WORKGROUP_KEY, GeneralPreferencePage.SERIAL_ID,
        GeneralPreferencePage.GROUP_JSONSTRING };
    /**
     * Group list holding only the group that resetDb creates, so the store and the database agree
     * at the start.
     */
    private static final String G1 = "[{\"WorkgroupKey\":\"g1\",\"SerialId\":\"s1\"}]";

    private final IPreferenceStore prefs = TestSupport.prefs();
    /**
     * Values of KEYS before the test, restored in tearDown in the same order.
     */
    private final String[] saved = new String[KEYS.length];
    /**
     * Set by open; tearDown closes it only if a test opened one.
     */
    private PreferenceDialog dialog;

    @Before
    public void setUp() {
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = prefs.getString(KEYS[i]);
        }
        TestSupport.resetDb();
        prefs.setValue(GeneralPreferencePage.SERIAL_ID, "s1");
        prefs.setValue(GeneralPreferencePage.GROUP_JSONSTRING, G1);
    }

    @After
    public void tearDown() {
        // The dialog was opened without blocking, so it would stay open after a failed assertion
        // unless it is closed here.
        if (dialog != null) {
            dialog.close();
        }
        for (int i = 0; i < KEYS.length; i++) {
            prefs.setValue(KEYS[i], saved[i]);
        }
    }

    @Test
    public void generalPageStoresTheChosenGroup() throws Exception {
        // g2/s2 must exist in tala_group for the page to accept it.
        TestSupport.DB.exec("insert into tala_group(group_key,serial_id) values('g2','s2')");
        GeneralPreferencePage page = (GeneralPreferencePage) open(GENERAL);
        // The text field and the combo are private fields of the page, reached by reflection.
        field(page, "allGroupT", Text.class).setText(
                "[{\"WorkgroupKey\":\"g1\",\"SerialId\":\"s1\"},\n {\"WorkgroupKey\":\"g2\",\"SerialId\":\"s2\"}]");
        Combo combo = field(page, "groupCombo", Combo.class);
        // The combo's items are rebuilt from the text on mouse down, as the next assertion shows,
        // so this event must come before select.
        combo.notifyListeners(SWT.MouseDown, new Event());
        assertArrayEquals(new String[] { "g1", "g2" }, combo.getItems());
        combo.select(1);
        press(IDialogConstants.OK_ID);
        // A null shell means OK closed the dialog, that is, the page accepted the list.
        assertNull("dialog closed", dialog.getShell());
        assertEquals("g2", prefs.getString(GeneralPreferencePage.WORKGROUP_KEY));
        assertEquals("s2", prefs.getString(GeneralPreferencePage.SERIAL_ID));
        JSONArray groups = JSON.parseArray(prefs.getString(GeneralPreferencePage.GROUP_JSONSTRING));
        assertEquals(2, groups.size());
        assertEquals("g2", groups.getJSONObject(1).getString("WorkgroupKey"));
        assertEquals("s2", groups.getJSONObject(1).getString("SerialId"));
    }

    @Test
    public void generalPageRefusesWrongGroupLists() throws Exception {
        TestSupport.DB.exec("insert into tala_group(group_key,serial_id) values('g2','s2')");
        GeneralPreferencePage page = (GeneralPreferencePage) open(GENERAL);
        String invalid = "A work group key or serial id is not valid.";
        // The cases are a wrong serial for g2, an unknown group g9, unbalanced JSON and blank
        // text; each is refused with the message paired with it.
        String[][] cases = {
            { "[{\"WorkgroupKey\":\"g2\",\"SerialId\":\"s1\"}]", invalid },
            { "[{\"WorkgroupKey\":\"g1\",\"SerialId\":\"s1\"},{\"WorkgroupKey\":\"g9\",\"SerialId\":\"s9\"}]", invalid },
            { "[{\"WorkgroupKey\":\"g2\",\"SerialId\":\"s2\"}", invalid },
            { " \n ", "The work group list is empty or not valid." } };
        for (String[] c : cases) {
            field(page, "allGroupT", Text.class).setText(c[0]);
            // Scheduled before pressing OK, because the error box is modal and blocks the press
            // until it is answered.
            List<List<String>> seen = TestSupport.answerInTurn(new String[] { "Work Group Error", "OK" });
            press(IDialogConstants.OK_ID);
            assertTrue(c[0] + " -> " + seen, seen.get(0).contains(c[1]));
            // After each refusal the preference dialog stays open, and the store still holds g1/s1
            // and G1.
            assertNotNull("page stays open", dialog.getShell());
            assertEquals(G1, prefs.getString(GeneralPreferencePage.GROUP_JSONSTRING));
            assertEquals("g1", prefs.getString(GeneralPreferencePage.WORKGROUP_KEY));
            assertEquals("s1", prefs.getString(GeneralPreferencePage.SERIAL_ID));
        }
        // the current group g1, no longer in the list, is not kept
        field(page, "allGroupT", Text.class).setText("[{\"WorkgroupKey\":\"g2\",\"SerialId\":\"s2\"}]");
        List<List<String>> seen = TestSupport.answerInTurn(new String[] { "Work Group Error", "OK" });
        press(IDialogConstants.OK_ID);
        assertTrue(seen.toString(), seen.get(0).contains("The work group list is empty or not valid."));
        assertEquals("g1", prefs.getString(GeneralPreferencePage.WORKGROUP_KEY));
        assertEquals("s1", prefs.getString(GeneralPreferencePage.SERIAL_ID));
    }

    @Test
    public void checkSerialIdNeedsThatGroupWithThatSerial() {
        TestSupport.DB.exec("insert into tala_group(group_key,serial_id) values('g2','s2')");
        ReviewerHandler handler = ReviewerHandler.getInstance();
        assertTrue(handler.checkSerialId("g2", "s2"));
        assertFalse(handler.checkSerialId("g2", "s1"));
        assertFalse(handler.checkSerialId("g9", "s1"));
        // A serial written as a quoted SQL condition, an empty serial and a null group all fail;
        // only an exact group and serial pair passes.
        assertFalse(handler.checkSerialId("g1", "x' or '1'='1"));
        assertFalse(handler.checkSerialId("g1", ""));
        assertFalse(handler.checkSerialId(null, "s1"));
    }

    @Test
    public void reviewerPageAddsEditsAndRemovesReviewers() throws Exception {
        ReviewerConfigPage page = (ReviewerConfigPage) open(REVIEWERS);
        // The values fill the dialog's editable fields in order: name, then account id.
        TestSupport.answerInTurn(new String[] { "Reviewer", "OK", "carol", "carol.w" });
        click(page, "Add...");
        // The columns are name, group, account id and notify; notify shows Yes here and is stored
        // as "1".
        assertEquals(Arrays.asList("carol|g1|carol.w|Yes"), rows(page.table));
        List<Map<String, Object>> db = TestSupport.DB.rows("select * from tala_reviewer");
        assertEquals(1, db.size());
        assertEquals("carol.w", db.get(0).get("accountId"));
        assertEquals("1", db.get(0).get("is_notify"));
        assertEquals("0", db.get(0).get("is_deleted"));

        page.table.select(0);
        TestSupport.answerInTurn(new String[] { "Reviewer", "OK", "carol2", "c2" });
        click(page, "Edit...");
        assertEquals(Arrays.asList("carol2|g1|c2|Yes"), rows(page.table));
        assertEquals(1, TestSupport.DB.rows("select * from tala_reviewer where reviewer_id=? and reviewer_name='carol2'"
                + " and accountId='c2'", db.get(0).get("reviewer_id")).size());

        page.table.select(0);
        TestSupport.answerInTurn(new String[] { "Tala Information", "OK" });
        click(page, "Remove");
        assertEquals(0, page.table.getItemCount());
        // Removal is a soft delete: the row stays in tala_reviewer with is_deleted set to "1".
        assertEquals("1", TestSupport.DB.rows("select is_deleted from tala_reviewer").get(0).get("is_deleted"));
    }

    @Test
    public void reviewerDialogRefusesEmptyNameAndNotifyWithoutAccount() throws Exception {
        ReviewerConfigPage page = (ReviewerConfigPage) open(REVIEWERS);
        // The steps are: OK with an empty name, the error box, OK again with name dave and an
        // empty account id, the second error box, then Cancel. Each refusal leaves the Reviewer
        // dialog open, which is why steps 2 and 4 find it again.
        List<List<String>> seen = TestSupport.answerInTurn(new String[] { "Reviewer", "OK", "" },
                new String[] { "Tala Error", "OK" }, new String[] { "Reviewer", "OK", "dave", "" },
                new String[] { "Tala Error", "OK" }, new String[] { "Reviewer", "Cancel" });
        click(page, "Add...");
        assertTrue(seen.toString(), seen.get(1).contains("Enter the reviewer name."));
        assertTrue(seen.toString(), seen.get(3).contains("Enter the account id to send notices."));
        assertTrue("dialog still open after the refusals", seen.get(4).contains("Reviewer"));
        // Cancelling after the refusals writes nothing.
        assertEquals(0, TestSupport.DB.rows("select * from tala_reviewer").size());
        assertEquals(0, page.table.getItemCount());
    }

    @Test
    public void propertyPageShowsTheSelectedIssue() throws Exception {
        // Status reopen and description "d npe risk" are among the texts the property dialog must
        // show.
        long id = TestSupport.addIssue("demo", "/demo/src/Main.java", 3, "npe risk", "major", "reopen", "program_logic",
                "alice");
        ReviewListView view = (ReviewListView) TestSupport.page().showView(ReviewListView.VIEW_ID);
        // Goes back to the first page and reloads, so the new issue is in the table before it is
        // selected.
        view.getPageProvider().setPageStart(0);
        view.refresh();
        Table table = view.getTable();
        for (TableItem item : table.getItems()) {
            // Table rows carry their ReviewIssue as data, so the row is found by review id rather
            // than by its text.
            if (((ReviewIssue) item.getData()).getReviewId() == id) {
                table.setSelection(item);
            }
        }
        assertEquals(1, table.getSelectionCount());
        PropertyDialogAction action = new PropertyDialogAction(view.getSite(), view.getSite().getSelectionProvider());
        // Scheduled before run, because run opens the modal property dialog and returns only after
        // Cancel closes it.
        List<String> seen = TestSupport.answerDialog("Cancel");
        action.run();
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(String.valueOf(id), "npe risk", "reopen", "d npe risk")));
    }

    private Object open(String pageId) {
        // Opens the dialog on the page with this id; a null list of displayed ids leaves every
        // page listed.
        dialog = PreferencesUtil.createPreferenceDialogOn(TestSupport.page().getWorkbenchWindow().getShell(), pageId,
                null, null);
        // Without this, open would run the dialog's event loop, and the test would not continue
        // until the dialog closed.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog.getSelectedPage();
    }

    private void press(int buttonId) {
        for (Control control : controls(dialog.getShell(), new ArrayList<Control>())) {
            // JFace dialog buttons carry their id as an Integer in their data, so OK is found
            // without relying on its label.
            if (control instanceof Button && Integer.valueOf(buttonId).equals(control.getData())) {
                control.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no button " + buttonId);
    }

    private static void click(ReviewerConfigPage page, String text) {
        for (Control control : controls(page.getControl(), new ArrayList<Control>())) {
            // Matches the exact text, without the mnemonic stripping TestSupport does, so labels
            // such as "Add..." must match as written.
            if (control instanceof Button && text.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Same pre-order walk as TestSupport.collect, returning the list so calls can be chained.
     */
    private static List<Control> controls(Control control, List<Control> into) {
        into.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                controls(child, into);
            }
        }
        return into;
    }

    private static List<String> rows(Table table) {
        List<String> rows = new ArrayList<String>();
        for (TableItem item : table.getItems()) {
            // Joins the first four columns with '|', the form the assertions compare against.
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2) + "|" + item.getText(3));
        }
        return rows;
    }

    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        // getDeclaredField looks only at the page's own class, so the field must be declared there
        // rather than inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }
}
