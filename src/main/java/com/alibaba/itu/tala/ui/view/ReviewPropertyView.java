/*
 * Shows the main fields of a review issue on a property page. createContents builds a four-column
 * grid of label and text pairs. It then calls updateIssueText, which gets the issue from the page
 * element through getAdapter and copies its id, summary, status and description into the text
 * fields. The page only displays data: performOk accepts without writing anything back.
 */
package com.alibaba.itu.tala.ui.view;

import com.alibaba.itu.tala.model.ReviewIssue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class ReviewPropertyView extends PropertyPage {

	private Text statusText;
	private Text descriptionText;
	private Text severityText;
	private Text summaryText;
	private Text idText;
	
	public ReviewPropertyView() {
		setDescription("\u6d93\ufffd\u6d5c\u9e3f\ufffd\ufffd\u7f01\ufffd\u6dc7\u2103\ufffd\ufffd\u6dc7\ufffd\ufffd\ufffd\ufffd");
		setTitle("\u6d93\ufffd\u6d5c\u8f70\u4fca\ufffd\ufffd\ufffd");
		// Hides the Defaults and Apply buttons; nothing on this page is ever applied.
		noDefaultAndApplyButton();  
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Four columns fit two label and text pairs per row: id and summary on the first row,
		// status and description on the second.
		layout.numColumns = 4;
		composite.setLayout(layout);

		Label idLabel = new Label(composite, SWT.NONE);
		idLabel.setText("\u701b\ufffd\ufffd\ufffd\ufffd"); //$NON-NLS-1$
		idText = new Text(composite, SWT.BORDER);
		// FILL with horizontal grabbing lets each text field share the spare width, while the
		// labels keep their natural size.
		GridData data = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		data.grabExcessHorizontalSpace = true;
		idText.setLayoutData(data);

		Label summaryLabel = new Label(composite, SWT.NONE);
		summaryLabel.setText("\u6fee\ufffd\ufffd\ufffd\ufffd"); //$NON-NLS-1$
		summaryText = new Text(composite, SWT.BORDER);
		GridData summaryData = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		summaryData.grabExcessHorizontalSpace = true;
		summaryText.setLayoutData(summaryData);

		Label statusLabel = new Label(composite, SWT.NONE);
		statusLabel.setText("\ufffd\ufffd\u0443\ufffd\ufffd"); //$NON-NLS-1$
		statusText = new Text(composite, SWT.BORDER);
		GridData statusData = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		statusData.grabExcessHorizontalSpace = true;
		statusText.setLayoutData(statusData);

		Label descriptionLabel = new Label(composite, SWT.NONE);
		descriptionLabel.setText("\u7039\u8dfa\u6db5\ufffd\ufffd\u677f\ufffd\ufffd"); //$NON-NLS-1$
		descriptionText = new Text(composite, SWT.BORDER);
		GridData descriptionData = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		descriptionData.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(descriptionData);

		// Must run after every Text widget is created, because updateIssueText writes into them.
		updateIssueText();					
		return composite;
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
	}

	public boolean performOk() {
		// Returns true without reading the text fields, so edits typed into them are dropped when
		// the page closes.
		return true;
	}

	private void updateIssueText() {
		ReviewIssue issue = getElement().getAdapter(ReviewIssue.class);
		// When the element does not adapt to a ReviewIssue, every field stays empty.
		if(issue==null)return;
		idText.setText(String.valueOf(issue.getReviewId()));
		// severityText is never created in createContents
		if (severityText != null) {
			severityText.setText(issue.getSeverity());
		}
		descriptionText.setText(issue.getDescription());
		summaryText.setText(issue.getSummary());		
		statusText.setText(issue.getStatus());	
	}

}
