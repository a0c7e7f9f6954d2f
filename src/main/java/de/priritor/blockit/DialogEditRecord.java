/*
 * Shows a dialog, built in code, for entering or editing one blacklist record, and passes the
 * result to a Listener. A record is a value such as a host name or list URL, plus an optional
 * description. show() must be called first, because it creates the dialog and the widgets the
 * handlers use. OK is enabled only while the value field is non-empty. Unlike the IP network
 * dialog, the entered text is not parsed; a record is built directly from the two fields. The List
 * button opens a DialogChooseList that fills both fields through dcl_setList.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.priritor.blockit.Blacklist.BlacklistRecord;

public class DialogEditRecord implements
	DialogChooseList.Listener {

	public interface Listener {
		void click_OK(BlacklistRecord result);
		void click_Cancel();
	}

	CharSequence header;
	BlacklistRecord preset;
	Dialog dialog;
	Button ok, list, cancel;
	EditText et_value, et_title;
	Listener listener;

	final static int COLOR_ENABLED =  Color.BLACK;
	final static int COLOR_DISABLED = Color.GRAY;

	public DialogEditRecord(CharSequence header, BlacklistRecord preset) {
		this.header = header;
		this.preset = preset;
	}

	public void show(Context ctx) {
		dialog = new Dialog(ctx);
		dialog.setTitle(header);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// OK must exist before the text watcher and the preset handling call enableOKButton or
		// disableOKButton.
		ok =     new Button(ctx);
		et_value = new EditText(ctx);
		et_value.setHint(R.string.hint_fqdn_or_url_of_list);
		et_value.setSingleLine();
		et_value.requestFocus();
		et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		et_value.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0)
					disableOKButton();
				else
					enableOKButton();					
			}
		});
		// A preset with an empty value is treated like no preset: the field stays empty and OK
		// starts disabled.
		if ( (preset != null) && !"".equals(preset.value) ) {
			et_value.setText(preset.value);
			enableOKButton();
		} else {
			disableOKButton();
		}
		ll.addView(et_value);
		et_title = new EditText(ctx);
		et_title.setHint(R.string.hint_description_or_leave_empty);
		et_title.setSingleLine();
		// A title equal to the value is how click_OK stores "no description", so it is left out of
		// the field rather than shown twice.
		if ( (preset != null) && !preset.value.equals(preset.title) )
			et_title.setText(preset.title);
		ll.addView(et_title);

		LinearLayout hl = new LinearLayout(ctx);
		hl.setOrientation(LinearLayout.HORIZONTAL);

		ok.setText(R.string.button_ok);
		hl.addView(ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { click_OK(); }
		});
		
		list = new Button(ctx);
		list.setText(R.string.button_list);
		hl.addView(list);
		list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { click_List(); }
		});

		cancel =  new Button(ctx);
		cancel.setText(R.string.button_cancel);
		hl.addView(cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { click_Cancel(); }
		});
		ll.addView(hl);

		dialog.setContentView(ll);
		dialog.show();
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
		);
	}

	void enableOKButton() {
		ok.setEnabled(true);
		ok.setTextColor(COLOR_ENABLED);
	}

	void disableOKButton() {
		ok.setEnabled(false);
		ok.setTextColor(COLOR_DISABLED);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public EditText getEditTextValue() {
		return et_value;
	}

	public EditText getEditTextTitle() {
		return et_title;
	}

	void click_OK() {
		// Without a listener the press does nothing and the dialog stays open.
		if (listener != null) {
			BlacklistRecord newRecord = new BlacklistRecord();
			newRecord.value = et_value.getText().toString();
			newRecord.title = et_title.getText().toString();
			// An empty description falls back to the value: value "ads.example" with no title
			// gives the title "ads.example". show() reverses this when the record is edited.
			if (newRecord.title.equals(""))
				newRecord.title = newRecord.value;
			listener.click_OK(newRecord);
			dialog.dismiss();
		}
	}

	void click_Cancel() {
		if (listener != null)
			listener.click_Cancel();
		// The dialog is dismissed whether or not a listener is set.
		dialog.dismiss();
	}

	void click_List() {
		DialogChooseList dcl = new DialogChooseList(
			dialog.getContext(), this, Blacklist.lists_dns);
		dcl.show();
	}

	public void dcl_setList(ListItem item) {
		// Unlike the IP network dialog, the URL is stored without a URL: prefix.
		et_value.setText(item.url);
		et_title.setText(item.title);
		et_value.postInvalidate();
		et_title.postInvalidate();
	}

	public void setListener(Listener l) {
		listener = l;
	}

}
