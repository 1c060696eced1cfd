/*
 * Builds the default layout of the review perspective around the editor area. A bottom folder
 * holds three plugin views, the console and placeholders, a left folder holds the Java package and
 * project explorers, and the outline sits on the right. The launch and navigate action sets are
 * also added. showPerspective switches the active workbench window to this perspective.
 */
package com.alibaba.itu.tala.ui.perspective;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.util.TalaLogger;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.console.IConsoleConstants;

public class ReviewPerspective implements IPerspectiveFactory {

    /**
     * showPerspective passes this ID to the workbench, so it must match the ID under which this
     * factory is registered.
     */
    public static final String ID = "com.alibaba.itu.tala.ui.perspective";

    private static final TalaLogger log = TalaLogger.getLogger();

    public void createInitialLayout(IPageLayout layout) {
        defineDefaultLayout(layout);
    }

    private void defineDefaultLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();

        // 编辑器区域下方为bottom视图组，左侧为topLeft视图组，右侧为大纲视图
        // FIXME Folder的ID要定义成常量，和对应View的常量保持一致。
        IFolderLayout bottomFolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
        // With the 0.7f ratio, the editor keeps the upper 70% of its space and this folder takes
        // the lower 30%.
        bottomFolder.addView("com.alibaba.itu.tala.ui.view.list");
        bottomFolder.addView("com.alibaba.itu.tala.ui.view.editor");
        bottomFolder.addView("com.alibaba.itu.tala.ui.view.history.list");
        bottomFolder.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        // Placeholders open nothing at first. They only reserve this folder as the place these
        // views appear once opened.
        bottomFolder.addPlaceholder(IPageLayout.ID_PROBLEM_VIEW);
        bottomFolder.addPlaceholder(IPageLayout.ID_PROGRESS_VIEW);
        bottomFolder.addPlaceholder(NewSearchUI.SEARCH_VIEW_ID);

        // The editor area has already been split, so this folder takes 25% of the width of the
        // upper part only.
        IFolderLayout topFolder = layout.createFolder("topLeft", IPageLayout.LEFT, 0.25f, editorArea);
        topFolder.addView(JavaUI.ID_PACKAGES);
        topFolder.addView(IPageLayout.ID_PROJECT_EXPLORER);
        // The outline takes the right 25% of the editor space that is left after the left folder.
        layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, editorArea);

        // Add action sets.
        layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
        layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);

    }

    public static void showPerspective() {
        IWorkbench workbench = ReviewPlugin.getDefault().getWorkbench();
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

        // getActiveWorkbenchWindow returns null off the UI thread or when no window is active, and
        // then nothing happens.
        if (window != null) {
            try {
                workbench.showPerspective(ReviewPerspective.ID, window);
            } catch (WorkbenchException e) {
                // The failure is only logged, so callers get no signal that the switch did not
                // happen.
                log.error(e);
            }
        }
    }

}
