/*
 * Writes a list of review issues to an Excel .xls workbook through a save dialog, using the jxl
 * library. The constructor presets the dialog title, an *.xls filter and a default file name that
 * holds the current date. The issues exported are whatever list setReviewIssues last supplied, and
 * the list is empty by default. saveFile opens a stream on the chosen file and builds one sheet:
 * createSheetHeader writes a bold header on row 0, and createSheetContext adds one row per issue
 * below it. It then writes the workbook and closes it; errors while building or writing are logged
 * and reported as false.
 */
package com.alibaba.itu.tala.ui.view;

import com.alibaba.itu.tala.model.ReviewIssue;
import com.alibaba.itu.tala.util.TalaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.eclipse.swt.widgets.Shell;

public class ReviewExportSaveDialog extends SaveDialog {
	private static TalaLogger log = TalaLogger.getLogger();
	public static final int MAX_EXPORT_NUM = 1000;
	
	/**
	 * Defaults to an empty list, so an export made without setReviewIssues yields a sheet with
	 * only the header row.
	 */
	private List<ReviewIssue> reviewIssues = new ArrayList<ReviewIssue>();
	private SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public ReviewExportSaveDialog(Shell shell) {
		super(shell);

		setText("Tala Review Export");
		setFilterExtensions(new String[] {"*.xls"});
		// The proposed name is tala_ followed by the current date as four-digit year, two-digit
		// month and two-digit day joined by dashes, then .xls.
		setFileName("tala_" + shortDateFormat.format(new Date()) + ".xls");
	}

	@Override
	boolean saveFile(File file) {
		WritableWorkbook workbook = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// The workbook writes through fos, so both are closed in the finally block below.
			workbook = Workbook.createWorkbook(fos);

			//create sheet
			WritableSheet ws = workbook.createSheet("Review List", 0);

			//create sheet header
			createSheetHeader(ws);

			//create sheet context
			createSheetContext(ws);

			// write puts every cell added so far into the stream before it is flushed and closed.
			workbook.write();
			fos.flush();
		} catch (Exception e) {
			log.error("has error when export review to excel", e);
			// The finally block still runs before this false is returned, so the stream is closed
			// on failure too.
			return false;
		} finally {
			try {
				// The workbook is closed before fos because it writes through that stream; fos is
				// closed even when that fails. Both are null-checked because either constructor may
				// have thrown before assignment.
				try {
					if (workbook != null) {
						workbook.close();
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			} catch (Exception e) {
				log.error("has error when close io", e);
			}
		}
		// Failures while closing are only logged, so true is returned once writing succeeded even
		// if closing then failed.
		return true;
	}

	private void createSheetContext(WritableSheet ws) throws RowsExceededException, WriteException {
		// Row 0 holds the header, so the first issue goes on row 1 and the nth issue on row n.
		int rowNum = 1;
		WritableCellFormat wf = new WritableCellFormat(NumberFormats.TEXT);
		wf.setAlignment(Alignment.LEFT);

		// Each issue fills columns 0 to 9 in the same order as the header labels from
		// createSheetHeader; changing a column here means changing the matching header too.
		for (ReviewIssue reviewIssue : getReviewIssues()) {
			//add project
			Label label = new Label(0, rowNum, reviewIssue.getProject());
			ws.addCell(label);

			//add reviewer
			label = new Label(1, rowNum, reviewIssue.getReviewer());
			ws.addCell(label);

			//add assigned to
			label = new Label(2, rowNum, reviewIssue.getAssignedTo());
			ws.addCell(label);

			//add target file
			label = new Label(3, rowNum, reviewIssue.getTargetFile());
			ws.addCell(label);

			//add summary
			label = new Label(4, rowNum, reviewIssue.getSummary());
			ws.addCell(label);

			//add status
			label = new Label(5, rowNum, reviewIssue.getStatus());
			ws.addCell(label);

			//add type
			label = new Label(6, rowNum, reviewIssue.getType());
			ws.addCell(label);

			//add severity
			label = new Label(7, rowNum, reviewIssue.getSeverity());
			ws.addCell(label);

			//add gmt_created
			label = new Label(8, rowNum, reviewIssue.getGmtCreated().toString());
			ws.addCell(label);

			//add description
			label = new Label(9, rowNum, reviewIssue.getDescription());
			ws.addCell(label);

			rowNum++;
		}

	}

	/**
	 * Sets the column widths, which jxl counts in characters; summary in column 4 is the widest at
	 * 35. It then writes the ten header labels on row 0.
	 */
	private void createSheetHeader(WritableSheet ws) throws RowsExceededException, WriteException {
		ws.setColumnView(0, 20);
		ws.setColumnView(1, 15);
		ws.setColumnView(2, 15);
		ws.setColumnView(3, 25);
		ws.setColumnView(4, 35);
		ws.setColumnView(5, 15);
		ws.setColumnView(6, 15);
		ws.setColumnView(7, 15);
		ws.setColumnView(8, 25);
		ws.setColumnView(9, 15);

		// Bold 10-point black Arial, shared by every header cell through the single format f.
		WritableFont font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false,
			UnderlineStyle.NO_UNDERLINE, Colour.BLACK);

		WritableCellFormat f = new WritableCellFormat(font);

		Label label = new Label(0, 0, "project", f);
		ws.addCell(label);

		label = new Label(1, 0, "reviewer", f);
		ws.addCell(label);

		label = new Label(2, 0, "assigned to", f);
		ws.addCell(label);

		label = new Label(3, 0, "target file", f);
		ws.addCell(label);

		label = new Label(4, 0, "summary", f);
		ws.addCell(label);

		label = new Label(5, 0, "status", f);
		ws.addCell(label);

		label = new Label(6, 0, "type", f);
		ws.addCell(label);

		label = new Label(7, 0, "severity", f);
		ws.addCell(label);

		label = new Label(8, 0, "create time", f);
		ws.addCell(label);

		label = new Label(9, 0, "description", f);
		ws.addCell(label);
	}

	public List<ReviewIssue> getReviewIssues() {
		return reviewIssues;
	}

	public void setReviewIssues(List<ReviewIssue> reviewIssues) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show up
		// in the export.
		this.reviewIssues = reviewIssues;
	}
}
