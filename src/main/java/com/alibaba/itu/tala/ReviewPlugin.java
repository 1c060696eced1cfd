package com.alibaba.itu.tala;

import com.alibaba.itu.tala.database.DBBase;
import com.alibaba.itu.tala.ui.preference.GeneralPreferencePage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the review plug-in.
 */
public class ReviewPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.alibaba.itu.tala";

	// The shared instance, set as soon as the bundle is activated
	private static ReviewPlugin plugin;

	private ListenerList<Listener> listeners = new ListenerList<Listener>();

	public ReviewPlugin()
	{
		plugin = this;
	}

	public static ReviewPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * The shell of the active workbench window, else of the first one. Off the UI thread there is
	 * no active window, so the first window's shell is returned; callers there may only ask it
	 * for its display.
	 */
	public static Shell getShell()
	{
		IWorkbench workbench = getDefault().getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null)
		{
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows.length == 0)
			{
				return null;
			}
			window = windows[0];
		}
		return window.getShell();
	}

	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Fires an event of the given type, with the kind as its detail, to the added listeners.
	 */
	public void notifyListeners(int type, int kind)
	{
		Event event = new Event();
		event.type = type;
		event.detail = kind;
		for (Listener listener : listeners)
		{
			listener.handleEvent(event);
		}
	}

	/**
	 * The remembered reviewer, assigned-to, project and summaries of the review editor.
	 */
	public Map<String, Object> getDefaultInfo()
	{
		IPreferenceStore store = getPreferenceStore();
		Map<String, Object> defaultInfo = new HashMap<String, Object>();
		defaultInfo.put(GeneralPreferencePage.REVIEWER_DEFAULT, store.getString(GeneralPreferencePage.REVIEWER_DEFAULT));
		defaultInfo.put(GeneralPreferencePage.ASSIGNEDTO_DEFAULT, store.getString(GeneralPreferencePage.ASSIGNEDTO_DEFAULT));
		defaultInfo.put(GeneralPreferencePage.PROJECT_DEFAULT, store.getString(GeneralPreferencePage.PROJECT_DEFAULT));
		defaultInfo.put(GeneralPreferencePage.SUMMARY_DEFAULT, store.getString(GeneralPreferencePage.SUMMARY_DEFAULT));
		return defaultInfo;
	}

	public void setDefaultInfo(String reviewer, String assignedTo, String project)
	{
		IPreferenceStore store = getPreferenceStore();
		store.setValue(GeneralPreferencePage.REVIEWER_DEFAULT, reviewer);
		store.setValue(GeneralPreferencePage.ASSIGNEDTO_DEFAULT, assignedTo);
		store.setValue(GeneralPreferencePage.PROJECT_DEFAULT, project);
	}

	public String getDefaultGroupKey()
	{
		return getPreferenceStore().getString(GeneralPreferencePage.WORKGROUP_KEY);
	}

	/**
	 * Tries the database; the handlers' isFailConnect() then reports the result.
	 */
	public void checkDbUseable()
	{
		DBBase.checkConnection();
	}
}
