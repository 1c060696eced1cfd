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

/**
 * Property page that shows a ReviewIssue's fields in editable text boxes. Nothing typed here is
 * written back.
 */
public class ReviewPropertyView extends PropertyPage {

	private Text sexText;
	private Text addrText;
	private Text ageText;
	private Text nameText;
	private Text idText;
	
	public ReviewPropertyView() {
		setDescription("\u6d93\ufffd\u6d5c\u9e3f\ufffd\ufffd\u7f01\ufffd\u6dc7\u2103\ufffd\ufffd\u6dc7\ufffd\ufffd\ufffd\ufffd");
		setTitle("\u6d93\ufffd\u6d5c\u8f70\u4fca\ufffd\ufffd\ufffd");
		// Hides the Restore Defaults and Apply buttons, so OK is the only way to close the page.
		noDefaultAndApplyButton();  
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Four columns place two label/text pairs on each row.
		layout.numColumns = 4;
		composite.setLayout(layout);

		Label stuNo = new Label(composite, SWT.NONE);
		stuNo.setText("\u701b\ufffd\ufffd\ufffd\ufffd"); //$NON-NLS-1$
		idText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		data.grabExcessHorizontalSpace = true;
		idText.setLayoutData(data);

		Label stuName = new Label(composite, SWT.NONE);
		stuName.setText("\u6fee\ufffd\ufffd\ufffd\ufffd"); //$NON-NLS-1$
		nameText = new Text(composite, SWT.BORDER);
		GridData namedata = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		namedata.grabExcessHorizontalSpace = true;
		nameText.setLayoutData(namedata);

		Label stusex = new Label(composite, SWT.NONE);
		stusex.setText("\ufffd\ufffd\u0443\ufffd\ufffd"); //$NON-NLS-1$
		sexText = new Text(composite, SWT.BORDER);
		GridData sexdata = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		sexdata.grabExcessHorizontalSpace = true;
		sexText.setLayoutData(sexdata);

		Label addrName = new Label(composite, SWT.NONE);
		addrName.setText("\u7039\u8dfa\u6db5\ufffd\ufffd\u677f\ufffd\ufffd"); //$NON-NLS-1$
		addrText = new Text(composite, SWT.BORDER);
		GridData addrdata = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		addrdata.grabExcessHorizontalSpace = true;
		addrText.setLayoutData(addrdata);

		// Must run after every Text widget is created, because updatePersonText writes into them.
		updatePersonText();					
		return composite;
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
	}

	/**
	 * Always accepts; the field contents are never read.
	 */
	public boolean performOk() {
		return true;
	}

	private void updatePersonText() {
		ReviewIssue sp = (ReviewIssue) 
				getElement().getAdapter(ReviewIssue.class);
		// If the element does not adapt to ReviewIssue, the fields stay empty.
		if(sp==null)return;
		idText.setText(String.valueOf(sp.getReviewId()));
		// ageText is never created in createContents
		if (ageText != null) {
			ageText.setText(sp.getSeverity());
		}
		// The field names do not match their contents: addrText shows the description, nameText
		// the summary, and sexText the status.
		addrText.setText(sp.getDescription());
		nameText.setText(sp.getSummary());		
		sexText.setText(sp.getStatus());	
	}

}
