/*
 * Lays out a scrollable, optionally framed table of rows beside a vertical column of icon buttons
 * for add, remove, edit and clear. Each action is routed to a ListAdapter that owns the data. The
 * adapter supplies the row count and builds each TableRow. After each action the selection is
 * reset and the table is rebuilt from scratch by updateTable. Tapping a row selects it by index,
 * which enables remove and edit; tapping the same row again deselects it. The ChangeListener is
 * handed on to the adapter and is called directly only after a clear.
 */
package de.priritor.blockit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;

public class EditableTableLayout extends LinearLayout {

	/**
	 * Index arguments are row positions as built by getElementAt, from 0 to getSize() - 1.
	 */
	public interface ListAdapter
	{
		int getSize();
		TableRow getElementAt(Context ctx, int index);
		void addClicked(Context ctx, EditableTableLayout etl, ChangeListener l);
		void editElementAt(Context ctx, int index, EditableTableLayout etl, ChangeListener l);
		void removeElementAt(Context ctx, int index, ChangeListener l);
	}

	static final int MARGIN = 5;
	static final int SPACE_BETWEEN_BUTTONS = 10;
	/**
	 * Passed to the adapter on add, edit and remove; it may be null.
	 */
	final ChangeListener changeListener;
	final ListAdapter listadapter;
	final LinearLayout ll;
	final TableLayout tl;
	final LinearLayout bl;
	final ImageView b_add, b_remove, b_edit, b_clear;
	/**
	 * These flags, not the icon tint, decide whether a click is acted on; add is never disabled by
	 * this class.
	 */
	boolean b_add_enabled = true;
	boolean b_remove_enabled;
	boolean b_clear_enabled;
	boolean b_edit_enabled;
	/**
	 * -1 means no row is selected; otherwise this is the index of the highlighted row in tl.
	 */
	int selectedIndex = -1;

	static final int _ICONSIZE = 48;
	/**
	 * Icon side length in pixels, scaled by screen size in the constructor.
	 */
	final int ICONSIZE;

	public EditableTableLayout(Context ctx) {
		this(ctx, null, null);
	}

	public EditableTableLayout(Context ctx, ListAdapter la, ChangeListener cl) {
		super(ctx);

		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		float factor = 1;
		// The division is integer division, so the factor moves in whole steps. A 1080 by 1920
		// screen gives 1920/1024 = 1 and 48-pixel icons; a 2160-pixel side gives 2 and 96-pixel
		// icons. Screens under 1024 on both sides keep 48.
		if ((screenWidth >= 1024) || (screenHeight >= 1024)) {
			if (screenWidth > screenHeight)
				factor = screenWidth / 1024;
			else
				factor = screenHeight / 1024;
		}
		ICONSIZE = (int) (factor * _ICONSIZE);

		listadapter = la;
		changeListener = cl;

		ll = new LinearLayout(ctx);
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		// Weight 1 lets the table area take the width left over by the button column, which has
		// weight 0.
		addView(ll, ll_lp);

		// The nested vertical and horizontal scroll views let long and wide tables scroll in both
		// directions.
		ScrollView svv = new ScrollView(ctx);
		ll.addView(svv);
		HorizontalScrollView svh = new HorizontalScrollView(ctx);
		svv.addView(svh);
		tl = new TableLayout(ctx);
		FrameLayout.LayoutParams tl_lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		tl_lp.bottomMargin = MARGIN;
		tl_lp.topMargin = MARGIN;
		tl_lp.leftMargin = MARGIN;
		tl_lp.rightMargin = MARGIN;
		svh.addView(tl, tl_lp);

		Space sp = new Space(ctx);
		LinearLayout.LayoutParams sp_lp = new LinearLayout.LayoutParams(
				MARGIN, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		addView(sp, sp_lp);

		bl = new LinearLayout(ctx);
		bl.setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp_bl = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 0f
		);
		addView(bl, lp_bl);

		b_add = new ImageView(ctx);
		setDrawable(b_add, R.drawable.icon_add);
		b_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { addClicked(); }
		});
		LinearLayout.LayoutParams b_add_lp = new LinearLayout.LayoutParams(
				ICONSIZE, ICONSIZE, 0f);
		bl.addView(b_add, b_add_lp);
		addSpace(bl);
		
		b_remove = new ImageView(ctx);
		setDrawable(b_remove, R.drawable.icon_remove);
		b_remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { removeClicked(); }
		});
		LinearLayout.LayoutParams b_remove_lp = new LinearLayout.LayoutParams(
				ICONSIZE, ICONSIZE, 0f);
		bl.addView(b_remove, b_remove_lp);
		addSpace(bl);

		b_edit = new ImageView(ctx);
		setDrawable(b_edit, R.drawable.icon_edit);
		b_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { editClicked(); }
		});
		LinearLayout.LayoutParams b_edit_lp = new LinearLayout.LayoutParams(
				ICONSIZE, ICONSIZE, 0f);
		bl.addView(b_edit, b_edit_lp);		
		addSpace(bl);

		b_clear = new ImageView(ctx);
		setDrawable(b_clear, R.drawable.icon_clear);
		b_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { clearClicked(); }
		});
		LinearLayout.LayoutParams b_clear_lp = new LinearLayout.LayoutParams(
			ICONSIZE, ICONSIZE, 0f);
		bl.addView(b_clear, b_clear_lp);

		// Defaults are a framed table with the edit and clear buttons hidden.
		setFrameEnabled(true);
		haveEditButton(false);
		haveClearButton(false);

		// Selection must be reset before the first updateTable so the remove and edit icons start
		// dimmed and inactive.
		nothingSelected();
		updateTable();
	}

	void setDrawable(ImageView iv, int resId) {
		// mutate() gives this ImageView its own drawable state, so tinting one icon as inactive
		// does not tint other users of the same resource.
		Drawable d = getResources().getDrawable(resId);
		d.mutate();
		iv.setImageDrawable(d);
	}

	void addSpace(LinearLayout ll) {
		Space sp = new Space(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			SPACE_BETWEEN_BUTTONS, SPACE_BETWEEN_BUTTONS);
		ll.addView(sp, lp);
	}

	public void setFrameEnabled(boolean yesno)
	{
		if (yesno)
			ll.setBackgroundResource(R.drawable.border_background);
		else
			ll.setBackgroundResource(0);
	}

	public void haveEditButton(boolean yesno)
	{
		if (yesno)
			b_edit.setVisibility(View.VISIBLE);
		else
			b_edit.setVisibility(View.GONE);
	}

	public void haveClearButton(boolean yesno)
	{
		if (yesno)
			b_clear.setVisibility(View.VISIBLE);
		else
			b_clear.setVisibility(View.GONE);
	}

	void addClicked() {
		if (b_add_enabled) {
			Context ctx = getContext();
			listadapter.addClicked(ctx, this, changeListener);
			nothingSelected();
			updateTable();
		}
	}

	void removeClicked() {
		if (b_remove_enabled) {
			Context ctx = getContext();
			// The index is checked against the rows currently shown, so a stale selection is
			// ignored.
			if ((selectedIndex >= 0) && (selectedIndex < tl.getChildCount())) {
				listadapter.removeElementAt(ctx, selectedIndex, changeListener);
				// Row indices may no longer match once the adapter changes the data, so the
				// selection is dropped before the rows are rebuilt.
				nothingSelected();
				updateTable();
			}
		}
	}

	void editClicked() {
		if (b_edit_enabled) {
			Context ctx = getContext();
			if ((selectedIndex >= 0) && (selectedIndex < tl.getChildCount())) {
				listadapter.editElementAt(ctx, selectedIndex, this, changeListener);
				nothingSelected();
				updateTable();
			}
		}
	}

	public void clearClicked() {
		if (b_clear_enabled) {	
			Context ctx = getContext();
			// Clearing needs confirmation; only the Yes button reaches _clearClicked.
			new AlertDialog.Builder(ctx)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_clear_list_title)
				.setMessage(R.string.dialog_clear_list_message)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_clearClicked();

					}
				})
				.setNegativeButton(R.string.dialog_no, null)
				.show();
		}
	}

	void _clearClicked() {
		Context ctx = getContext();
		// Removes from the last index down, so each call targets an index that still exists. No
		// listener is passed for each removal; a single changed() call follows the loop instead.
		while (true) {
			int size = listadapter.getSize();
			if (size > 0) {
				listadapter.removeElementAt(ctx, size - 1, null);
			} else {
				break;
			}
		}
		nothingSelected();
		updateTable();
		if (changeListener != null)
			changeListener.changed();
	}

	void updateTable() {
		Context ctx = getContext();
		// Rows are rebuilt from the adapter each time, and each row gets a click listener bound to
		// its index; with no adapter the table stays empty.
		tl.removeAllViews();
		for (int i = 0; listadapter != null && i < listadapter.getSize(); i++) {
			TableRow tr = listadapter.getElementAt(ctx, i);
			tr.setOnClickListener(new MyOnClickListener(i));
			tl.addView(tr);
		}
		tl.postInvalidate();
		updateClearButton();
	}

	/**
	 * Handles a tap on the row at index. It clears the old highlight, then either deselects when
	 * the same row is tapped again or highlights and selects the new row.
	 */
	class MyOnClickListener implements View.OnClickListener {
		int index;
		MyOnClickListener(int index) { this.index = index; }
		public void onClick(View view)
		{
			if (selectedIndex >= 0) {
				// This relies on selectedIndex matching a current row; every caller of updateTable
				// resets the selection to -1 first.
				TableRow tr = (TableRow) tl.getChildAt(selectedIndex);
				tr.setBackgroundColor(0xFFFFFFFF);
			}
			if (selectedIndex == index) {
				nothingSelected();
			} else {
				selectedIndex = index;
				view.setBackgroundColor(0xFF00FFFF);
				somethingSelected();
			}
		}
	}

	void nothingSelected() {
		// The multiply filter greys the icon; the flag set below is what actually blocks the
		// click.
		b_remove.getDrawable().setColorFilter(0x40404040, PorterDuff.Mode.MULTIPLY);
		b_remove.postInvalidate();
		b_remove_enabled = false;
		b_edit.getDrawable().setColorFilter(0x40404040, PorterDuff.Mode.MULTIPLY);
		b_edit.postInvalidate();
		b_edit_enabled = false;
		selectedIndex = -1;
	}

	void somethingSelected() {
		b_remove.getDrawable().clearColorFilter();
		b_remove.postInvalidate();
		b_remove_enabled = true;
		b_edit.getDrawable().clearColorFilter();
		b_edit.postInvalidate();
		b_edit.clearColorFilter();
		b_edit_enabled = true;
	}

	void updateClearButton() {
		// Clear is active only while the adapter has rows; this runs after every rebuild.
		if (listadapter == null || listadapter.getSize() == 0) {
			b_clear.getDrawable().setColorFilter(0x40404040, PorterDuff.Mode.MULTIPLY);
			b_clear.postInvalidate();
			b_clear_enabled = false;
		} else {
			b_clear.getDrawable().clearColorFilter();
			b_clear.postInvalidate();
			b_clear_enabled = true;
		}
	}

}
