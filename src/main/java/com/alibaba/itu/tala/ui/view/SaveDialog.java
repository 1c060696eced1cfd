package com.alibaba.itu.tala.ui.view;

import com.alibaba.itu.tala.util.DialogManager;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A save file dialog: open() asks for a path, confirming an overwrite, and hands the file to
 * saveFile. The user is told whether it was saved.
 */
public abstract class SaveDialog {
	private FileDialog fileDialog;

	public SaveDialog(Shell shell) {
		fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setOverwrite(true);
	}

	public void setText(String text) {
		fileDialog.setText(text);
	}

	public void setFilterExtensions(String[] extensions) {
		fileDialog.setFilterExtensions(extensions);
	}

	public void setFileName(String fileName) {
		fileDialog.setFileName(fileName);
	}

	/**
	 * @return the chosen path, or null when the dialog was cancelled
	 */
	public String open() {
		String path = fileDialog.open();
		if (path == null) {
			return null;
		}
		if (saveFile(new File(path))) {
			DialogManager.openInfoDialog(null, "SaveDialog.save.success", path);
		} else {
			DialogManager.openErrorDialog(null, "SaveDialog.save.failed", path);
		}
		return path;
	}

	/**
	 * @return true when the file was written
	 */
	abstract boolean saveFile(File file);
}
