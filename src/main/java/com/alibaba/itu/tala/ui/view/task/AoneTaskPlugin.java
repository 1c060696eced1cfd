/*
 * Eclipse UI plug-in class that also registers as an early-startup hook and does nothing at
 * startup; getImageDescriptor loads an image from a path inside this plug-in by its id.
 */
package com.alibaba.itu.tala.ui.view.task;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class AoneTaskPlugin extends AbstractUIPlugin implements IStartup {

    //The plug-in ID
    public static final String PLUGIN_ID="com.alibaba.itu.tala";
    
    public AoneTaskPlugin() {
        super();

    }

    
    public void earlyStartup() {

    }
    
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
}
