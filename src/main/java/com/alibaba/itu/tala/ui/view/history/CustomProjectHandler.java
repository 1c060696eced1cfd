package com.alibaba.itu.tala.ui.view.history;

import com.alibaba.itu.tala.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Class CustomProjectHandler.
 */
public class CustomProjectHandler {

    /** The Constant PROJECT_PREFIX. */
    public static final String PROJECT_PREFIX = "[SVN]";

    /** The custom project map. */
    private static Map<String/* projectName */, String/* branch */> customProjectMap = new HashMap<String, String>();

    /**
     * Clear.
     */
    public static void clear() {
        customProjectMap.clear();
    }

    /**
     * Contains key.
     * 
     * @param key
     *            the key
     * @return true, if successful
     */
    public static boolean containsKey(String key) {
        return customProjectMap.containsKey(key);
    }

    /**
     * Put.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public static void put(String key, String value) {
        customProjectMap.put(key, value);
    }

    /**
     * Get project name set.
     * 
     * @return the project name set
     */
    public static String[] getPrjNames() {
        // A HashMap keeps no order, so the returned names come in no fixed order.
        return customProjectMap.keySet().toArray(new String[0]);
    }

    /**
     * Gets the branch by prjName.
     * 
     * @param projectName
     *            the project name
     * @return the branch by prjName
     */
    public static String getBranchByPrjName(String projectName) {
        // Names without PROJECT_PREFIX return null even when the map holds them as keys.
        if (projectName != null && projectName.startsWith(PROJECT_PREFIX)) {
            return customProjectMap.get(projectName);
        }
        return null;
    }

    /**
     * Checks if is custom project.
     * 
     * @param prjName
     *            the prj name
     * @return true, if is custom project
     */
    public static boolean isCustomProject(String prjName) {
        if (prjName != null && prjName.startsWith(PROJECT_PREFIX)) { return true; }
        return false;
    }

    /**
     * Gets the prj name by branch.
     * 
     * @param svnurl
     *            the svnurl
     * @return the prj name by branch
     */
    public static String getPrjNameByBranch(String svnurl) {
        if (StringUtil.isEmpty(svnurl)) {
            return null;
        }
        Iterator<Map.Entry<String, String>> iterator = customProjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> es = iterator.next();
            if (svnurl.startsWith(es.getValue())) {
                return es.getKey();
            }
        }
        return null;
    }

}
