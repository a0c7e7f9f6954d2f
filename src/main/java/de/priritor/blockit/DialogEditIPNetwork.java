/*
 * Shows a dialog, built in code, for entering or editing one IP network or list URL with an
 * optional description, and hands the parsed IPNetwork to a Listener. show() must run before any
 * other method, because it creates the dialog and every widget that the click handlers and getters
 * use. OK is enabled only while the value field is non-empty. On OK the two fields are joined into
 * one record string and parsed by IPNetwork.fromString. The List button opens a DialogChooseList,
 * which calls back dcl_setList to fill both fields.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class DialogEditIPNetwork implements
	DialogChooseList.Listener {

	/**
	 * Receives the outcome; click_OK is only called with a record that parsed successfully, never
	 * with null.
	 */
	public interface Listener {
		void click_OK(IPNetwork result);
		void click_Cancel();
	}

	CharSequence header;
	IPNetwork preset;
	Dialog dialog;
	Button ok, list, cancel;
	EditText et_value, et_title;
	Listener listener;

	final static int COLOR_ENABLED =  Color.BLACK;
	final static int COLOR_DISABLED = Color.GRAY;

	/**
	 * preset may be null for a new entry; it is only read in show().
	 */
	public DialogEditIPNetwork(CharSequence header, IPNetwork preset) {
		this.header = header;
		this.preset = preset;
	}

	public void show(Context ctx) {
		dialog = new Dialog(ctx);
		dialog.setTitle(header);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// OK is created before the value field because the text watcher and the preset handling
		// below call enableOKButton or disableOKButton, and both dereference ok.
		ok =     new Button(ctx);
		et_value = new EditText(ctx);
		et_value.setHint(R.string.hint_ip_network_or_url_of_list);
		et_value.setSingleLine();
		et_value.requestFocus();
		et_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		et_value.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This check runs on every edit, so clearing the field disables OK again; the
				// title field has no such check.
				if (s.length() == 0)
					disableOKButton();
				else
					enableOKButton();					
			}
		});
		if (preset != null) {
			if (preset.url != null) {
				et_value.setText(preset.url);
			} else {
				String text = preset.ia.getHostAddress();
				if (preset.vlsm > 0)
					text += "/" + preset.vlsm;
				et_value.setText(text);
			}
			enableOKButton();
		} else {
			disableOKButton();
		}
		ll.addView(et_value);
		et_title = new EditText(ctx);
		et_title.setHint(R.string.hint_description_or_leave_empty);
		et_title.setSingleLine();
		if (preset != null) et_title.setText(preset.title);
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
		// This is set after show() so the window exists; it keeps the keyboard open for the
		// focused value field.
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
		// Without a listener the press is ignored and the dialog stays open.
		if (listener != null) {
			
			String val = et_value.getText().toString();
						
			// No prefix -- add URL:						
			/* URLs are indicated by the prefix URL: */
			if ((!val.startsWith("URL:")) && (val.contains("://"))) {
				val = "URL:" + val;
			}
			// Append tab and title, if title is provided
			String tit = et_title.getText().toString();
			String str = val;
			if ((tit != null) && (!"".equals(tit)))  {
				str = str + "\t" + tit;
			}

			IPNetwork newRecord = IPNetwork.fromString(str);
			// A null result means the text parsed as neither address, network nor URL; the dialog
			// stays open so the user can correct it.
			if (newRecord == null) {
				Log.e("DialogEditIPNetwork", "malformed record string: " + str);

				Toast toast = Toast.makeText(dialog.getContext(),
					R.string.error_neither_ip_nor_net_nor_url ,
					Toast.LENGTH_LONG);
				toast.show();
			} else {
				listener.click_OK(newRecord);
				dialog.dismiss();
			}
		}
	}

	void click_Cancel() {
		if (listener != null)
			listener.click_Cancel();
		// The dialog is dismissed even when no listener is set, unlike in click_OK.
		dialog.dismiss();
	}

	void click_List() {
		DialogChooseList dcl = new DialogChooseList(
			dialog.getContext(), this, IPBlacklist.lists_net);
		dcl.show();
	}

	public void dcl_setList(ListItem item) {
		// The URL: prefix is added here, so click_OK leaves the value as it is and fromString sees
		// it as a list.
		et_value.setText("URL:" + item.url);
		et_title.setText(item.title);
		et_value.postInvalidate();
		et_title.postInvalidate();
	}

	public void setListener(Listener l) {
		listener = l;
	}

}
