/*
 * Builds the general preference page. It has a multi-line field holding a JSON array of groups,
 * each an object with WorkgroupKey and SerialId, a read-only combo for the current group, and an
 * about section with the version and contact links. The list is kept in the plugin preference
 * store under groupJsonString, and on first use it is seeded from the older single WorkgroupKey
 * and SerialId values. checkSerialKey parses the typed text, validates each group's serial through
 * ReviewerHandler and only then stores the array; getGroupNames and getSerialKeyOfGroup read that
 * stored array back. performOk runs that check, writes the chosen group and its serial as the
 * current WorkgroupKey and SerialId, and refreshes the open review views.
 */
package com.alibaba.itu.tala.ui.preference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.database.ReviewerHandler;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.ui.view.list.ReviewListView;
import com.alibaba.itu.tala.util.ResourceI18n;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page, show information when press Window > Preferences
 *
 */
public class GeneralPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Logs failures from launching the about links and from parsing the typed group list.
     */
    private TalaLogger log = TalaLogger.getLogger();
    // database source and default value keys
    public static final String DBSOURCE_HOSTNAME = "DBHostName";
    public static final String DBSOURCE_PORT = "DBPort";
    public static final String DBSOURCE_USER = "DBUser";
    public static final String DBSOURCE_PASSWD = "DBPasswd";
    public static final String DBSOURCE_SCHEMA = "DBSchema";
    public static final String REVIEWER_DEFAULT = "ReviewerDefault";
    public static final String ASSIGNEDTO_DEFAULT = "assignedToDefault";
    public static final String PROJECT_DEFAULT = "projectDefault";
    public static final String SUMMARY_DEFAULT = "summaryDefault";

    // fields controlled by user
    public static final String WORKGROUP_KEY = "WorkgroupKey";
    /**
     * SERIAL_ID and WORKGROUP_KEY are the keys of the current-group preferences and also the
     * property names inside each group object of the JSON list, so getPreviousJsonString can copy
     * the old values straight across.
     */
    public static final String SERIAL_ID = "SerialId";

    public static final String UPDATE_URL = "UpdateUrl";
    // json string about groups
    public static final String GROUP_JSONSTRING = "groupJsonString";

    /**
     * Every read and write on this page goes through this one plugin store.
     */
    private IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();

    private Composite top;

    private Group generalPreferenceGroup;
    private Combo groupCombo;
    /**
     * Holds the editable JSON text of all groups; checkSerialKey reads it, and performDefaults
     * resets it.
     */
    private Text allGroupT;
    /**
     * These three snapshots are taken once, when the page is built. performDefaults restores them,
     * so Restore Defaults brings back the values as they were when the page opened, not fixed
     * factory values.
     */
    private String[] defaultGroupNames;
    private String defaultWorkGroupKey;
    private String defaultGroupsString;

    public GeneralPreferencePage() {
        super();
    }

    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected Control createContents(Composite parent) {
        // FormLayout lets each section attach to the bottom of the one above it: the general
        // group, then the separator, then the about group.
        top = new Composite(parent, SWT.LEFT);
        top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        top.setLayout(new FormLayout());
        createGeneralPreferenceGroup(top);

        // horizontal separator
        Label labelSeparator = new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL);
        FormData fd_labelSeparator = new FormData();
        fd_labelSeparator.top = new FormAttachment(generalPreferenceGroup, 10);
        fd_labelSeparator.right = new FormAttachment(100);
        fd_labelSeparator.left = new FormAttachment(0, 5);
        labelSeparator.setLayoutData(fd_labelSeparator);
        /************************************* about tala ***********************************/
        Group aboutTalaGroup = new Group(top, SWT.NONE);
        FormData fd_aboutTalaGroup = new FormData();
        fd_aboutTalaGroup.top = new FormAttachment(labelSeparator, 10);
        fd_aboutTalaGroup.right = new FormAttachment(100);
        fd_aboutTalaGroup.left = new FormAttachment(0, 5);
        aboutTalaGroup.setLayoutData(fd_aboutTalaGroup);
        aboutTalaGroup.setLayout(new FormLayout());
        aboutTalaGroup.setText(ResourceI18n.get("GeneralPreferencePage.aboutTala.label"));

        // label version
        Label labelVersion = new Label(aboutTalaGroup, SWT.NONE);
        FormData fd_labelVersion = new FormData();
        fd_labelVersion.right = new FormAttachment(100, -5);
        fd_labelVersion.top = new FormAttachment(0, 10);
        fd_labelVersion.left = new FormAttachment(0, 5);
        labelVersion.setLayoutData(fd_labelVersion);
        // get current version
        String currentVersion = ReviewPlugin.getDefault().getBundle().getVersion().toString();
        labelVersion.setText(currentVersion);

        //description_text
        StyledText styledText = new StyledText(aboutTalaGroup, SWT.WRAP);
        styledText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        FormData fd_styledText = new FormData();
        // The description box ends at half the about group's height and stretches between 5-pixel
        // side margins.
        fd_styledText.bottom = new FormAttachment(50);
        fd_styledText.top = new FormAttachment(labelVersion, 15);
        fd_styledText.right = new FormAttachment(100, -5);
        fd_styledText.left = new FormAttachment(0, 5);
        styledText.setLayoutData(fd_styledText);
        styledText.setText(ResourceI18n.get("GeneralPreferencePage.aboutTala.describe"));

        //description
        Label labelDescribe2 = new Label(aboutTalaGroup, SWT.WRAP);
        FormData fd_labelDescribe = new FormData();
        fd_labelDescribe.top = new FormAttachment(styledText);
        fd_labelDescribe.right = new FormAttachment(100, -5);
        fd_labelDescribe.left = new FormAttachment(0, 5);
        labelDescribe2.setLayoutData(fd_labelDescribe);
        labelDescribe2.setText(ResourceI18n.get("GeneralPreferencePage.aboutTala.describe2"));

        // url
        Link link = new Link(aboutTalaGroup, SWT.NONE);
        FormData fd_link = new FormData();
        fd_link.right = new FormAttachment(100, -5);
        fd_link.top = new FormAttachment(labelDescribe2, 0);
        fd_link.left = new FormAttachment(0, 5);
        link.setLayoutData(fd_link);
        // Link only renders the anchor markup as a hyperlink and does not open the href itself;
        // the selection listener below does the launching.
        link.setText("<a href=\"" + ResourceI18n.get("GeneralPreferencePage.aboutTala.url") + "\">"
                + ResourceI18n.get("GeneralPreferencePage.aboutTala.url") + "</a>");

        //contact us text
        Label labelContactUsText = new Label(aboutTalaGroup, SWT.WRAP);
        FormData fd_labelContactUsText = new FormData();
        fd_labelContactUsText.top = new FormAttachment(link, 15);
        fd_labelContactUsText.left = new FormAttachment(labelVersion, 0, SWT.LEFT);
        labelContactUsText.setLayoutData(fd_labelContactUsText);
        labelContactUsText.setText(ResourceI18n.get("GeneralPreferencePage.aboutTala.contactText"));

        //contact us email
        Link linkContactUsEmail = new Link(aboutTalaGroup, SWT.NONE);
        FormData fd_link_contactUsEmail = new FormData();
        fd_link_contactUsEmail.top = new FormAttachment(labelContactUsText, 2);
        fd_link_contactUsEmail.left = new FormAttachment(labelVersion, 0, SWT.LEFT);
        linkContactUsEmail.setLayoutData(fd_link_contactUsEmail);
        linkContactUsEmail.setText("<a href=\"mailto:" + ResourceI18n.get("GeneralPreferencePage.aboutTala.contactEmail")
                + "\">" + ResourceI18n.get("GeneralPreferencePage.aboutTala.contactEmail") + "</a>");

        //add selection listener event
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // Hands the URL to the Windows URL handler through rundll32. A failure to
                    // start the process is only logged and nothing is shown to the user.
                    Runtime.getRuntime().exec(
                            new StringBuilder("rundll32 url.dll,FileProtocolHandler ").append(ResourceI18n.get("GeneralPreferencePage.aboutTala.url")).toString());
                } catch (IOException e) {
                    log.error(e);
                }
            }
        });
        linkContactUsEmail.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // Uses the same launch path with a mailto: prefix, so the default mail client
                    // opens addressed to the contact.
                    Runtime.getRuntime().exec(
                            new StringBuilder("rundll32 url.dll,FileProtocolHandler mailto:").append(ResourceI18n.get("GeneralPreferencePage.aboutTala.contactEmail")).toString());
                } catch (IOException e) {
                    log.error(e);
                }
            }
        });
        return top;
    }

    private void createGeneralPreferenceGroup(Composite parent) {
        // The group is created on the field top rather than on parent; both are the same composite
        // when this is called from createContents.
        generalPreferenceGroup = new Group(top, SWT.NONE);
        FormData fd_generalPreferenceGroup = new FormData();
        fd_generalPreferenceGroup.right = new FormAttachment(100);
        fd_generalPreferenceGroup.top = new FormAttachment(0, 5);
        fd_generalPreferenceGroup.left = new FormAttachment(0, 5);
        generalPreferenceGroup.setLayoutData(fd_generalPreferenceGroup);

        String generalLabelPreferenceKey = "GeneralPreferencePage.general.label.preference";
        generalPreferenceGroup.setText(ResourceI18n.get(generalLabelPreferenceKey));
        generalPreferenceGroup.setLayout(new FormLayout());

        Composite textFieldSubGroup = new Composite(generalPreferenceGroup, SWT.NONE);
        textFieldSubGroup.setLayout(new FormLayout());
        FormData fd_textFieldSubGroup = new FormData();
        fd_textFieldSubGroup.right = new FormAttachment(100, -5);
        fd_textFieldSubGroup.top = new FormAttachment(generalPreferenceGroup, 5);
        fd_textFieldSubGroup.left = new FormAttachment(0, 5);
        textFieldSubGroup.setLayoutData(fd_textFieldSubGroup);

        // row '所有分组'
        Label labelAllGroup = new Label(textFieldSubGroup, SWT.NONE);
        FormData fd_labelAllGroup = new FormData();
        fd_labelAllGroup.top = new FormAttachment(0, 10);
        fd_labelAllGroup.left = new FormAttachment(0, 5);
        labelAllGroup.setLayoutData(fd_labelAllGroup);
        String allGroupKey = "GeneralPreferencePage.general.label.allGroup";
        labelAllGroup.setText(ResourceI18n.get(allGroupKey));

        // row '所有分组'
        allGroupT = new Text(textFieldSubGroup, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
        FormData fd_allGroupT = new FormData();
        // The text's right edge sits 600 pixels past the label's right edge, which gives the field
        // a fixed width; its height is fixed at 60 pixels, and the vertical scroll bar handles
        // longer lists.
        fd_allGroupT.right = new FormAttachment(labelAllGroup, 600);
        fd_allGroupT.top = new FormAttachment(labelAllGroup, 0, SWT.TOP);
        fd_allGroupT.left = new FormAttachment(labelAllGroup, 5);
        fd_allGroupT.height = 60;
        allGroupT.setLayoutData(fd_allGroupT);

        // 构建组合字符串
        // 旧版本中workgroup和serial直接保存，此时将其转换为json格式的字符串并保存
        String jsonString = store.getString(GROUP_JSONSTRING);
        // An empty stored list means the groups JSON was never saved, so the older single values
        // are converted and stored instead. After this step jsonString is always a non-empty array
        // text, so the step below can strip its first and last characters (the brackets). For
        // example, [{"a":1}] is shown as "[", "{"a":1}" and "]" on three lines.
        if(StringUtil.isEmpty(jsonString)) {
            jsonString = getPreviousJsonString();
        }
        // 处理为json格式的字符串，换行后多行展示
        defaultGroupsString = new StringBuilder("[\n").append(jsonString.substring(1, jsonString.length() - 1)).append("\n").append("]").toString();     // json格式字符串

        // row '当前分组'
        Label labelCurrentGroup = new Label(textFieldSubGroup, SWT.NONE);
        FormData fd_labelCurrentGroup = new FormData();
        fd_labelCurrentGroup.top = new FormAttachment(labelAllGroup, 80);
        fd_labelCurrentGroup.left = new FormAttachment(0, 5);
        labelCurrentGroup.setLayoutData(fd_labelCurrentGroup);
        String currentGroupKey = "GeneralPreferencePage.general.label.currentGroup";
        labelCurrentGroup.setText(ResourceI18n.get(currentGroupKey));

        // row '当前分组'
        groupCombo = new Combo(textFieldSubGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        FormData fd_groupCombo = new FormData();
        fd_groupCombo.right = new FormAttachment(50);
        fd_groupCombo.top = new FormAttachment(labelCurrentGroup, 0, SWT.TOP);
        fd_groupCombo.left = new FormAttachment(labelAllGroup, 5);
        groupCombo.setLayoutData(fd_groupCombo);
        // reload the group names when the combo is clicked
        groupCombo.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // Clicking the combo first validates the typed list and, when it is valid, saves
                // it. The items are then rebuilt from the saved list and the first name is
                // selected, replacing any earlier choice. An invalid list shows an error and
                // leaves the items as they were.
                if (checkSerialKey()) {
                    String[] groupNames = getGroupNames();
                    groupCombo.setItems(groupNames);
                    if (groupNames.length > 0) {
                        groupCombo.setText(groupNames[0]);
                    }
                }
            }
        });

        // This is read after any migration above, so the combo has items even on first use.
        defaultGroupNames = getGroupNames();
        defaultWorkGroupKey = store.getString(WORKGROUP_KEY);

        // Fills the text field and the combo from the snapshots just taken.
        performDefaults();
    }

    // for compatibility with older versions, convert the previous preference into the groups json
    private String getPreviousJsonString() {
        // Wraps the old single SerialId and WorkgroupKey pair in a one-element array and writes it
        // to the store. Once written, groupJsonString is no longer empty, so this conversion is
        // not repeated. Unset old values come through as empty strings in the element.
        JSONArray groups = new JSONArray();
        JSONObject group = new JSONObject();
        group.put(SERIAL_ID, store.getString(SERIAL_ID));
        group.put(WORKGROUP_KEY, store.getString(WORKGROUP_KEY));
        groups.add(group);
        String jsonString = groups.toJSONString();
        store.setValue(GROUP_JSONSTRING, jsonString);
        return jsonString;
    }

    @Override
    public void performDefaults() {
        // Only the widgets change here; nothing is written to the store until performOk. On a
        // read-only combo, setText takes effect only when the value matches one of the items.
        allGroupT.setText(defaultGroupsString);
        groupCombo.setItems(defaultGroupNames);
        groupCombo.setText(defaultWorkGroupKey);
    }

    @Override
    public boolean performOk() {
        // The list is validated and stored before the current group is checked. A valid list is
        // therefore saved even when the group check below then rejects OK.
        if (checkSerialKey()) {
            String groupName = groupCombo.getText();
            // The current group must be one of the groups just saved, so a group removed from the
            // list is not kept with an empty serial.
            if (StringUtil.isEmpty(groupName) || !Arrays.asList(getGroupNames()).contains(groupName.trim())) {
                MessageDialog.openError(getShell(), ResourceI18n.get("GeneralPreferencePage.checkError.title"), ResourceI18n.get("GeneralPreferencePage.checkError.groupEmpty"));
                return false;
            }
            // The combo items come from the stored list, so the chosen name matches a stored
            // WorkgroupKey.
            store.setValue(WORKGROUP_KEY, groupName.trim());
            // The serial is looked up in the list just saved by checkSerialKey.
            store.setValue(SERIAL_ID, getSerialKeyOfGroup(groupName));
            // refresh page
            refreshViewData();
            // PreferencePage.performOk returns true, which lets the dialog accept the change.
            return super.performOk();
        } else {
            return false;
        }
    }

    @Override
    public void performApply() {
        // The boolean from performOk is dropped. A failed check has already shown its own error
        // dialog, and Apply leaves the page open either way.
        performOk();
    }
    /**
     * refresh data when user press OK or Apply
     */
    private void refreshViewData() {
        // Reloads the editor view, the list view and the reviewer config page so they use the new
        // current group and serial; each one is skipped when its getInstance returns null.
        if (ReviewEditorView.getInstance() != null) {
            ReviewEditorView.getInstance().refresh();
        }
        if (ReviewListView.getInstance() != null) {
            ReviewListView.getInstance().refresh();
        }
        if (ReviewerConfigPage.getInstance() != null) {
            ReviewerConfigPage.getInstance().refresh();
        }
    }

    // get group names from groups json
    private String[] getGroupNames() {
        // Names come back in list order. Entries without a WorkgroupKey are skipped and duplicates
        // are kept, so [{"WorkgroupKey":"a"},{"SerialId":"x"},{"WorkgroupKey":"a"}] gives [a, a].
        // When parsing the stored string yields null, an empty array is returned.
        List<String> groupNames = new ArrayList<String>();

        // get groups json
        String groupString = store.getString(GROUP_JSONSTRING);
        JSONArray groupArray = JSON.parseArray(groupString);
        if (groupArray == null) {
            return new String[0];
        }
        for (int i = 0; i < groupArray.size(); i++) {
            JSONObject group = groupArray.getJSONObject(i);
            String groupKey = group.getString(WORKGROUP_KEY);
            if (!StringUtil.isEmpty(groupKey)) {
                groupNames.add(groupKey);
            }
        }

        return groupNames == null ? new String[0] : groupNames.toArray(new String[groupNames.size()]);
    }

    // get the serial id where it belongs to specified group
    private String getSerialKeyOfGroup(String groupName) {
        // get groups json
        String groupString = store.getString(GROUP_JSONSTRING);
        // Matches WorkgroupKey exactly and case-sensitively. With duplicate names the first
        // entry's SerialId wins, and a name that is not found gives an empty string.
        JSONArray groupArray = JSON.parseArray(groupString);
        if (groupArray == null) {
            return "";
        }
        for (int i = 0; i < groupArray.size(); i++) {
            JSONObject group = groupArray.getJSONObject(i);
            String groupKey = group.getString(WORKGROUP_KEY);
            if (groupName.equals(groupKey)) {
                return group.getString(SERIAL_ID);
            }
        }

        return "";
    }

    // replace tab、blank、line-break、carriage-return
    public static String replaceSymbol(String oldString) {
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
        // 现在创建 matcher 对象
        Matcher matcher = pattern.matcher(oldString);
        // The \s* alternative matches every whitespace run, so the tab, CR and LF alternatives are
        // already covered, and its empty matches change nothing. All whitespace is removed,
        // including spaces inside quoted values: {"WorkgroupKey": "team a"} becomes
        // {"WorkgroupKey":"teama"}.
        return matcher.replaceAll("");
    }

    // check the serial ids of all groups entered by the user and store the groups json
    private boolean checkSerialKey() {
        String enterString = allGroupT.getText();
        // Whitespace is stripped before parsing. The stored names and serials therefore never
        // contain whitespace, and the line breaks added for display in the text field do not
        // matter.
        String changedString = replaceSymbol(enterString);
        // An empty or whitespace-only field is rejected with the same message used for an empty
        // current group.
        if (StringUtil.isEmpty(changedString)) {
            MessageDialog.openError(getShell(), ResourceI18n.get("GeneralPreferencePage.checkError.title"), ResourceI18n.get("GeneralPreferencePage.checkError.groupEmpty"));
            return false;
        }

        JSONArray groupArray = null;
        try {
            // 此次不需要检查是否是json格式，直接解析/校验serial_id即可，若索取结果为空则判定为json格式错误（或serial错误）
            groupArray = JSON.parseArray(changedString);
        } catch (Exception e) {
            // Malformed JSON shows the shared invalid-input dialog and is also logged with its
            // exception.
            invalidInfo();
            log.error("get jsonArray error.", e);
            return false;
        }
        // A null parse result fails with no dialog, unlike every other rejection in this method.
        if (groupArray == null) {
            return false;
        }
        // 校验所有serial_id
        for (int i = 0; i < groupArray.size(); i++) {
            // One entry that is not an object or fails the serial check rejects the whole list,
            // and nothing is stored.
            if (!(groupArray.get(i) instanceof JSONObject)) {
                invalidInfo();
                return false;
            }
            // A missing WorkgroupKey or SerialId comes through as null and is passed to
            // checkSerialId as it is; whether it passes is decided there.
            JSONObject group = groupArray.getJSONObject(i);
            String groupKey = group.getString(WORKGROUP_KEY);
            String serialId = group.getString(SERIAL_ID);
            boolean result = ReviewerHandler.getInstance().checkSerialId(groupKey, serialId);
            if (!result) {
                invalidInfo();
                return false;
            }
        }

        // The validated list is stored in compact form. The text field is not rewritten, so it
        // keeps the user's own formatting until the page is rebuilt.
        store.setValue(GROUP_JSONSTRING, groupArray.toJSONString());
        return true;
    }

    // json格式或serial错误
    private void invalidInfo() {
        // This one error is shared by malformed JSON, non-object entries and failed serial checks,
        // and the message does not say which entry failed.
        MessageDialog.openError(getShell(), ResourceI18n.get("GeneralPreferencePage.checkError.title"), ResourceI18n.get("GeneralPreferencePage.checkError.message"));
    }
}
