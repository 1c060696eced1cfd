/*
 * Opens Eclipse's compare editor on two versions of a file. compare() builds a read-only
 * CompareConfiguration labelled with each resource's name. It then builds an anonymous
 * CompareEditorInput whose prepareInput reads both contents once under a progress monitor and
 * returns a DiffNode over the pair. The editor title joins both names with " - ".
 */
package com.alibaba.itu.tala.compare;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 在Eclipse的比较编辑器中比较两个资源，左边和右边都只读
 */
public class CompareResourceManager {

    private IResource left;

    private IResource right;

    public CompareResourceManager(IResource left, IResource right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Both sides are set not editable, so the editor never writes back into either resource.
     */
    public void compare() {
        CompareConfiguration configuration = new CompareConfiguration();
        configuration.setLeftLabel(left.getName());
        configuration.setRightLabel(right.getName());
        configuration.setLeftEditable(false);
        configuration.setRightEditable(false);

        CompareEditorInput input = new CompareEditorInput(configuration) {

            @Override
            protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                // Two units of work, one per side, so the bar advances halfway after the left side
                // is read.
                monitor.beginTask(getTitle(), 2);
                try {
                    // 在进度条下从源库取两个版本的内容，编辑器打开后直接读缓存
                    left.getContents().close();
                    monitor.worked(1);
                    right.getContents().close();
                    monitor.worked(1);
                } catch (CoreException e) {
                    // prepareInput may only throw InvocationTargetException or
                    // InterruptedException, so repository and stream errors are wrapped here.
                    throw new InvocationTargetException(e);
                } catch (java.io.IOException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
                // A DiffNode built from just left and right, with no common ancestor, gives a
                // two-way comparison.
                return new DiffNode(left, right);
            }
        };
        // With RemoteResource sides the title reads, e.g., "Main.java r4 - Main.java r5".
        input.setTitle(new StringBuilder(left.getName()).append(" - ").append(right.getName()).toString());
        CompareUI.openCompareEditor(input);
    }
}
