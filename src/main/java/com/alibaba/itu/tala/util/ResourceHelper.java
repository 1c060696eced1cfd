/*
 * Finds workspace files from several starting points: the active editor, the workbench selection,
 * a workspace path or a repository URL, and opens a file at a given line. Editor and selection
 * lookups walk window, page and editor through getActivePage and getActiveEditor, giving null or
 * an empty string at the first missing link instead of throwing. Path and URL lookups go through
 * the workspace root, and getFileByURL asks RepoClientService for each open project's URL.
 */
package com.alibaba.itu.tala.util;

import com.alibaba.itu.tala.repo.RepoClientService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * 工作空间资源的工具类：当前编辑器中的文件、选中的文件、项目等。
 * 与编辑器、选择有关的方法只能在UI线程调用；项目与文件的查找不涉及界面，可在后台线程调用。
 */
public class ResourceHelper {

    private static TalaLogger log = TalaLogger.getLogger();

    /**
     * Appended to project URLs so prefix matching stops at a path boundary.
     */
    private static final String SLASH = "/";

    /**
     * @return 当前活动编辑器中的文件，没有时返回null
     */
    public static IFile getActiveFile() {
        IEditorPart editor = getActiveEditor();
        if (editor == null) {
            return null;
        }
        // Null when the editor input does not map to a workspace file.
        return ResourceUtil.getFile(editor.getEditorInput());
    }

    /**
     * @return 当前文本编辑器中光标所在行（从1开始），没有文本编辑器时返回""
     */
    public static String getLineNumber() {
        // Adapting rather than casting also accepts editors that expose an ITextEditor only
        // through adaptation.
        ITextEditor textEditor = Adapters.adapt(getActiveEditor(), ITextEditor.class);
        if (textEditor == null || textEditor.getSelectionProvider() == null) {
            return "";
        }
        ISelection selection = textEditor.getSelectionProvider().getSelection();
        if (selection instanceof ITextSelection) {
            // The start line is zero-based, so a caret on the first line gives "1"; a negative
            // start line yields an empty string.
            int startLine = ((ITextSelection) selection).getStartLine();
            if (startLine >= 0) {
                return String.valueOf(startLine + 1);
            }
        }
        return "";
    }

    /**
     * @return 工作台中选中的文件（如Project Explorer中），没有时取当前编辑器中的文件，都没有返回null
     */
    public static IFile getSelectedFile() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return null;
        }
        ISelection selection = window.getSelectionService().getSelection();
        if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
            // Only the first selected element is used; one that does not adapt to a file, such as
            // a folder, falls through to the active editor's file.
            IFile file = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IFile.class);
            if (file != null) {
                return file;
            }
        }
        return getActiveFile();
    }

    /**
     * 在编辑器中打开文件并定位到指定行，行号小于等于0时只打开文件
     */
    public static void goToLine(IFile file, int line) {
        IWorkbenchPage page = getActivePage();
        if (file == null || page == null) {
            return;
        }
        if (!file.exists()) {
            log.warning(new StringBuilder("file not exists: ").append(file.getFullPath()).toString());
            return;
        }
        try {
            IEditorPart editor = IDE.openEditor(page, file, true);
            // The editor is opened and activated before this check, so a non-positive line still
            // brings the file up.
            if (line <= 0) {
                return;
            }
            ITextEditor textEditor = Adapters.adapt(editor, ITextEditor.class);
            if (textEditor == null) {
                return;
            }
            IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
            if (document == null) {
                return;
            }
            IRegion region = document.getLineInformation(line - 1);
            textEditor.selectAndReveal(region.getOffset(), region.getLength());
        } catch (PartInitException e) {
            log.error(new StringBuilder("open editor error: ").append(file.getFullPath()).toString(), e);
        } catch (BadLocationException e) {
            log.warning(new StringBuilder("no line ").append(line).append(" in ").append(file.getFullPath()).toString());
        }
    }

    /**
     * @return 当前比较编辑器中文件的svn地址，当前编辑器不是比较编辑器时返回null
     */
    public static String getResourceUrl() {
        IEditorPart editor = getActiveEditor();
        if (editor == null || !(editor.getEditorInput() instanceof CompareEditorInput)) {
            return null;
        }
        // The URL comes from the left side of the compare input, and only when that side is the
        // plugin's own IResource type.
        Object result = ((CompareEditorInput) editor.getEditorInput()).getCompareResult();
        if (result instanceof ICompareInput) {
            ITypedElement left = ((ICompareInput) result).getLeft();
            if (left instanceof com.alibaba.itu.tala.compare.IResource) {
                return ((com.alibaba.itu.tala.compare.IResource) left).getUrl();
            }
        }
        return null;
    }

    /**
     * @param path 工作空间中的全路径，如/project/src/a.java
     * @return 对应的文件（文件不一定存在），路径不能表示文件时返回null
     */
    public static IFile getFileByPath(String path) {
        if (StringUtil.isEmpty(path)) {
            return null;
        }
        IPath filePath = new Path(path);
        // One segment names a project, not a file, and the workspace root needs at least two to
        // build a file handle, so "/project" gives null while "/project/a.java" works.
        if (filePath.segmentCount() < 2) {
            return null;
        }
        return getWorkspaceRoot().getFile(filePath);
    }

    /**
     * 按svn地址在打开的项目中找文件：svn地址以项目的svn地址开头时，取余下部分为项目中的路径
     * 
     * @return 找到的文件，没有对应的项目时返回null
     */
    public static IFile getFileByURL(String svnUrl) {
        if (StringUtil.isEmpty(svnUrl)) {
            return null;
        }
        // The first open project whose URL prefixes svnUrl wins; projects without a URL are
        // skipped.
        for (IProject project : getOpenedProjects()) {
            String projectUrl = RepoClientService.getInstance().getUrl(getAbsolutePath(project));
            if (StringUtil.isEmpty(projectUrl)) {
                continue;
            }
            String prefix = projectUrl.endsWith(SLASH) ? projectUrl : projectUrl + SLASH;
            // The length check rejects a URL equal to the prefix, which would name the project
            // root rather than a file.
            if (svnUrl.startsWith(prefix) && svnUrl.length() > prefix.length()) {
                return project.getFile(svnUrl.substring(prefix.length()));
            }
        }
        return null;
    }

    /**
     * @return 项目在文件系统中的绝对路径，没有本地位置时返回null
     */
    public static String getAbsolutePath(IProject project) {
        IPath location = project.getLocation();
        // Null for projects with no local location; getFileByURL passes that null on to
        // RepoClientService.
        return location == null ? null : location.toOSString();
    }

    /**
     * @return 工作空间中该名称的项目（不一定存在）
     */
    public static IProject getProject(String name) {
        return getWorkspaceRoot().getProject(name);
    }

    /**
     * @return 工作空间中打开的项目
     */
    public static List<IProject> getOpenedProjects() {
        List<IProject> projectList = new ArrayList<IProject>();
        // Closed projects are left out because their contents cannot be read.
        for (IProject project : getWorkspaceRoot().getProjects()) {
            if (project.isOpen()) {
                projectList.add(project);
            }
        }
        return projectList;
    }

    private static IWorkspaceRoot getWorkspaceRoot() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    private static IWorkbenchPage getActivePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window == null ? null : window.getActivePage();
    }

    private static IEditorPart getActiveEditor() {
        IWorkbenchPage page = getActivePage();
        return page == null ? null : page.getActiveEditor();
    }
}
