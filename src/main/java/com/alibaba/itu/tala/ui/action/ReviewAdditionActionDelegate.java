package com.alibaba.itu.tala.ui.action;

import com.alibaba.itu.tala.ReviewException;
import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.ui.view.editor.ReviewEditorView;
import com.alibaba.itu.tala.ui.view.history.CustomProjectHandler;
import com.alibaba.itu.tala.util.ResourceHelper;
import com.alibaba.itu.tala.util.StringUtil;
import com.alibaba.itu.tala.util.TalaLogger;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * 这个action用于显示Review Addition界面
 */
public class ReviewAdditionActionDelegate
                implements
                    IEditorActionDelegate,
                    IWorkbenchWindowActionDelegate
{

    private static TalaLogger log = TalaLogger.getLogger();

    /**
     * These fields persist between calls, so text or a line stored by an earlier selection can
     * carry into a later run.
     */
    private String targetFilePath = "";
    private String lineNumber = "";
    private String selectedText = "";

    @Override
    public void run(IAction action) {
        IFile selectedFile = ResourceHelper.getSelectedFile();
        // An empty path here later switches the issue to online mode with the svn URL.
        targetFilePath = (selectedFile != null ? selectedFile.getFullPath()
                        .toString() : "");

        // 首先打开文件所在的编辑器,并将文件打开至第一行
        IEditorPart editor = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .getActiveEditor();
        if (selectedFile != null) {
            if (editor == null || !(selectedFile.getName().equals(editor.getTitle()))) {
                if (editor == null || !(editor.getEditorInput() instanceof CompareEditorInput)) {
                    ResourceHelper.goToLine(selectedFile, 1);
                }
            }
        }

        // 取到选中的文本
        if (editor != null && editor.getEditorSite() != null) {
            if (editor.getEditorSite().getSelectionProvider() != null) {
                // Only a text selection gives text; other selection types (e.g. of a form
                // editor) leave the earlier value.
                ISelection selection = editor
                                .getEditorSite().getSelectionProvider()
                                .getSelection();
                if (selection instanceof ITextSelection) {
                    selectedText = ((ITextSelection) selection).getText();
                }
            }
        }

        try {
            int startLine = 0;
            // A non-empty line from ResourceHelper overrides the one stored by selectionChanged;
            // an empty one keeps the stored value.
            String strLine = ResourceHelper.getLineNumber();
            if (!"".equals(strLine)) {
                lineNumber = strLine;
            }
            if (lineNumber == null || "".equals(lineNumber)) {
                startLine = 0;
            } else {
                try {
                    startLine = Integer.valueOf(lineNumber);
                } catch (NumberFormatException e) {
                    // not a number: keep line 0
                }
            }

            ReviewEditorView editorView = ReviewEditorView.bringViewToTop();

            ReviewIssue reviewIssue = new ReviewIssue(targetFilePath,
                            startLine, selectedText);

            // 目标文件为空时，用资源的svn url重新初始化目标文件相关信息
            if (StringUtil.isEmpty(targetFilePath)) {
                // The same URL serves as both target file and target URL.
                String svnurl = ResourceHelper.getResourceUrl();
                reviewIssue.setTargetFile(svnurl);
                reviewIssue.setTargetFileUrl(svnurl);
                reviewIssue.setOnlineMode(true);
                String prjName = CustomProjectHandler
                                .getPrjNameByBranch(svnurl);
                // The project combo changes only when a project is found for the branch.
                if (prjName != null) {
                    editorView.getProjectCombo().setText(prjName);
                }
            }

            editorView.setEmptyReviewIssue(reviewIssue);
            editorView.setFocus();
            editorView.handleCtrlEnable();
        } catch (ReviewException e) {
            // A ReviewException is only logged at debug level, and the listeners below are still
            // notified.
            log.debug(e.getMessage());
        }

        int type = 1, kind = 32;
        // This notification is sent on every run, whether or not the view was set up.
        ReviewPlugin.getDefault().notifyListeners(type, kind);

    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Once disabled here, the action is not re-enabled by this method.
        if (!isFile(selection)) {
            action.setEnabled(false);
        } else {
            // capture line number and the selectedText (in an editor)
            if (selection instanceof ITextSelection) {
                ITextSelection textSelection = (ITextSelection) selection;
                // getStartLine is zero-based, so a selection starting on index 9 is stored as
                // "10".
                lineNumber = String.valueOf(textSelection.getStartLine() + 1);
                selectedText = textSelection.getText();
            }

            // reset value for targetFilePath
            IFile selectedFile = ResourceHelper.getSelectedFile();
            targetFilePath = (selectedFile != null ? selectedFile
                            .getFullPath().toString() : "");
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public void init(IWorkbenchWindow window) {
    }

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
    }

    /**
     * 判断选择的是文件还是其它
     */
    private boolean isFile(ISelection selection) {
        // Non-structured selections, such as text, count as files.
        if (!(selection instanceof StructuredSelection)) { return true; }

        StructuredSelection sel = (StructuredSelection) selection;
        // An empty structured selection also counts as a file.
        if (sel.size() == 0) { return true; }
        Object object = sel.getFirstElement();
        IResource resource = null;

        if (object instanceof IResource) {
            resource = (IResource) object;
        } else if (object instanceof IAdaptable) {
            IAdaptable adaptable = (IAdaptable) object;
            // Elements that are not resources can still give one through their IResource adapter.
            resource = adaptable.getAdapter(IResource.class);
        }
        // Folders, projects and elements with no resource all give false.
        if (resource != null && resource.getType() == IResource.FILE) { return true; }
        return false;
    }
}
