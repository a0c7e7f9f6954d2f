/*
 * Shows a dialog listing list entries, each with a title and a single-line marquee URL, and
 * separators between them. Tapping an entry passes it to the listener and closes the dialog. The
 * view tree is rebuilt from the stored list on every call to show.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogChooseList {

	public static interface Listener {
		public void dcl_setList(ListItem li);
	}
	
	final Context ctx;
	final Listener listener;
	final ArrayList<ListItem> lists;
	
	Dialog dialog;
	LinearLayout ll;
	ScrollView sv;
	LinearLayout lll;
	LinearLayout hl;
	
	ListItem selectedList;
	
	static final int MARGIN = 5;
	
	static final int COLOR_ENABLED = Color.BLACK;
	static final int COLOR_DISABLED = Color.GRAY;
	
	/**
	 * Keeps the caller's list itself, so entries added before show are displayed.
	 */
	public DialogChooseList(Context ctx, Listener listener, ArrayList<ListItem> lists) {
		this.ctx = ctx;
		this.listener = listener;
		
		this.lists = lists;
	}
	
	
	/**
	 * Root layout: a vertical layout holding the scroll view of entries, followed by an empty
	 * horizontal row hl.
	 */
	public void show() {
		dialog = new Dialog(ctx);
		dialog.setTitle(R.string.title_choose_list);

		ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);

		sv = new ScrollView(ctx);
		LinearLayout.LayoutParams sv_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		ll.addView(sv, sv_lp);
		
		LinearLayout.LayoutParams lll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		lll_lp.bottomMargin = MARGIN;
		lll_lp.topMargin = MARGIN;
		lll_lp.leftMargin = MARGIN;
		lll_lp.rightMargin = MARGIN;

		lll = new LinearLayout(ctx);
		lll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(lll, lll_lp);
		
		// A separator comes before the first entry and after each entry, so n entries give n + 1
		// lines.
		addSeparator(lll);
		for (ListItem li : lists) {
			lll.addView(makeListItemView(li));
			addSeparator(lll);
		}
		
		
		hl = new LinearLayout(ctx);
		hl.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams hl_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.addView(hl, hl_lp);


		
		dialog.setContentView(ll);
		dialog.show();
	}
	
	/**
	 * Adds a one-pixel, full-width dark gray line to the given layout.
	 */
	void addSeparator(LinearLayout lll) {
		View view = new View(ctx);
		view.setBackgroundColor(Color.DKGRAY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0);
		lll.addView(view, lp);
	}
	
	LinearLayout makeListItemView(final ListItem li) {
		
		LinearLayout liv_ll = new LinearLayout(ctx);
		liv_ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv_title = new TextView(ctx);
		tv_title.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		tv_title.setText(li.title);
		LinearLayout.LayoutParams lp_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		liv_ll.addView(tv_title, lp_title);

		TextView tv_url = new TextView(ctx);
		tv_url.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		tv_url.setText(li.url);
		// A marquee only scrolls in a single-line TextView that is selected, so these three
		// settings work together for long URLs.
		tv_url.setSelected(true);
		tv_url.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv_url.setSingleLine(true);
		LinearLayout.LayoutParams lp_url = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		liv_ll.addView(tv_url, lp_url);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		liv_ll.setLayoutParams(lp);
		
		// The listener receives the entry before the dialog is dismissed.
		liv_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				listener.dcl_setList(li);
				dialog.dismiss();
			}
		});
		
		return liv_ll;
	}
	
}
