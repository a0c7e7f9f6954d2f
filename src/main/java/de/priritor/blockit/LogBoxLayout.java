/*
 * Shows a live, scrollable table of log records beside a column of two icon buttons, one to block
 * selected entries and one to clear the log. The view registers itself as a watcher on the
 * service's log, and the appended and removed callbacks add or drop table rows on the UI thread.
 * Each row's view id equals its record key. The selection set, the blacklist lookup and removal
 * all find rows through that key. Only permitted entries can be selected, and blocking them adds
 * their names to the service's blacklist and refreshes an optional editable table.
 */
package de.priritor.blockit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.TextView;

import de.priritor.activelog.ActiveLogWatcher;
import de.priritor.activelog.LogRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogBoxLayout extends LinearLayout implements ActiveLogWatcher {

	final static int MARGIN = 5;
	final static int SPACE = 8;
	final static int SPACE_BETWEEN_BUTTONS = 10;
	final static int _ICONSIZE = 48;
	final static int _iconSize = 20;

	public final static int LOGTYPE_PERMITTED = 1;
	public final static int LOGTYPE_BLOCKED = 2;
	public final static int LOGTYPE_ON_BLACKLIST = 3;
	public final static int LOGTYPE_ON_WHITELIST = 4;

	final static int COLOR_BACKGROUND_NORMAL = Color.WHITE;
	final static int COLOR_BACKGROUND_SELECTED = Color.CYAN;

	/**
	 * Keys of the selected records, which are also the ids of their rows; an entry is present only
	 * while its row is highlighted.
	 */
	final SparseBooleanArray isSelected = new SparseBooleanArray();
	int selectedIndex = -1;

	/**
	 * Button icon size in pixels, scaled from _ICONSIZE by the screen factor computed in the
	 * constructor.
	 */
	final int ICONSIZE;
	/**
	 * Row icon size in pixels, scaled from _iconSize the same way.
	 */
	final int iconSize;
	
	final LinearLayout bl;	// buttonLayout
	final LinearLayout ll;
	final TableLayout tl;
	final ObservableScrollView svv;
	final ImageView b_block, b_clear;
	
	
	final Activity activity;
	final DNSBlockingService service;
	final EditableTableLayout etlToUpdate;
	


	public LogBoxLayout(final Context context) {
		this(context,null,null);
	}
	
	/**
	 * Both service and etlToUpdate may be null; without a service nothing is registered, and the
	 * buttons read as empty and unselected.
	 */
	public LogBoxLayout(Context context, final DNSBlockingService service, EditableTableLayout etlToUpdate) {
		super(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		// scale icons up on screens with a side of 1024 pixels or more
		float factor = 1;		
		// The longer side sets the factor. For example, 2048x1536 gives 2048/1024 = 2, so ICONSIZE
		// is 96 and iconSize is 40, while 800x480 keeps a factor of 1.
		if (screenWidth >= 1024 || screenHeight >= 1024) {
			if (screenWidth > screenHeight) {
				factor = screenWidth / 1024f;
			}
			else {
				factor = screenHeight / 1024f;
			}
		}
		
		ICONSIZE = (int) (factor * _ICONSIZE);
		iconSize = (int) (factor * _iconSize);

		// Row updates are posted through the activity, so with a non-Activity context the appended
		// and removed callbacks do nothing.
		if (context instanceof Activity) this.activity = (Activity) context;
		else this.activity = null;
		this.service = service;
		this.etlToUpdate = etlToUpdate;
		
		ll = new LinearLayout(context);
		// Weight 1 lets the scrolling area take all width left after the fixed-width spacer and
		// button column, which both have weight 0.
		android.widget.LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1);
		LogBoxLayout.this.addView(ll,ll_lp);

		svv = new ObservableScrollView(context);
		// The single-argument addView is used so ObservableScrollView records this scroller as the
		// child it measures for end-of-scroll checks.
		ll.addView(svv);

		HorizontalScrollView svh = new HorizontalScrollView(context);
		svv.addView(svh);

		tl = new TableLayout(context);
		FrameLayout.LayoutParams tl_lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		tl_lp.bottomMargin = MARGIN;
		tl_lp.topMargin = MARGIN;
		tl_lp.leftMargin = MARGIN;
		tl_lp.rightMargin = MARGIN;
		svh.addView(tl,tl_lp);

		Space sp = new Space(context);
		android.widget.LinearLayout.LayoutParams sp_lp = new LinearLayout.LayoutParams(MARGIN,LayoutParams.WRAP_CONTENT,0);
		LogBoxLayout.this.addView(sp,sp_lp);

		bl = new LinearLayout(context);
		bl.setOrientation(VERTICAL);
		android.widget.LinearLayout.LayoutParams lp_bl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
		LogBoxLayout.this.addView(bl,lp_bl);

		b_block = new ImageView(context);
		b_block.setImageResource(R.drawable.icon_block);
		b_block.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				blockClicked();
			}
		});
		android.widget.LinearLayout.LayoutParams b_block_lp = new LinearLayout.LayoutParams(ICONSIZE,ICONSIZE,0);
		bl.addView(b_block,b_block_lp);

		addSpace(bl);

		b_clear = new ImageView(context);
		b_clear.setImageResource(R.drawable.icon_clear2);
		b_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearClicked();
			}
		});
		android.widget.LinearLayout.LayoutParams b_clear_lp = new LinearLayout.LayoutParams(ICONSIZE,ICONSIZE,0);
		bl.addView(b_clear,b_clear_lp);

		setFrameEnabled(true);

		// Registration is done last, once tl, svv and both buttons exist, because the callbacks
		// use all of them.
		if (service != null)
			service.log.registerWatcher(LogBoxLayout.this);
		updateButtons();
		svv.scrollToEnd();
	}
	
	public void scrollToEnd() {
		svv.scrollToEnd();
	}
	
	void addSpace(LinearLayout ll) {
		Space sp = new Space(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SPACE_BETWEEN_BUTTONS,SPACE_BETWEEN_BUTTONS);
		ll.addView(sp,lp);
	}

	public void setFrameEnabled(final boolean yesno) {
		if (yesno)
			ll.setBackgroundResource(R.drawable.border_background);
		else
			ll.setBackgroundResource(0);
	}

	public void haveClearButton(final boolean yesno) {
		if (yesno)
			b_clear.setVisibility(View.VISIBLE);
		else
			b_clear.setVisibility(View.GONE);
	}

	
	
	
	
	

	/**
	 * Keys are copied out first because the loop deletes from isSelected, and deleting while
	 * walking it by index would shift the remaining keys and skip some.
	 */
	void blockClicked() {
		final int l = isSelected.size();
		ArrayList<Integer> keys = new ArrayList<Integer>(l);
		for (int i = 0; i < l; i++) {
			final int key = isSelected.keyAt(i);
			keys.add(key);
		}
		
		for (final int key: keys) {
			if (service != null) {
				Log.i("LogBoxLayout", "searching log record " + key);
				// The key is looked up again in the log because the record may already have been
				// removed since it was selected; in that case only the highlight is cleared.
				final LogRecord lr = service.log.getByKey(key);
				if (lr != null) {
					Log.i("LogBoxLayout", "found, now adding to blocklist");
					service.blacklist.addIfNotOnList(Blacklist.BlacklistRecord.fromString(lr.what));

				}
			}
			// The row is found by its id, which generateView set to the record key.
			findViewById(key).setBackgroundColor(COLOR_BACKGROUND_NORMAL);
			isSelected.delete(key);
		}
		updateButtons();
		if (etlToUpdate != null) {
			Log.i("LogBoxLayout", "updating etl table");
			etlToUpdate.updateTable();
		}
	}

	void clearClicked() {
		if (service != null)
			service.log.clear();
		updateButtons();
	}







	/**
	 * Only the icons' look is changed here; both click listeners stay attached either way.
	 */
	void updateButtons() {
		if (isSelected.size() > 0)
			somethingSelected();
		else
			nothingSelected();
		if (service == null || service.log.getLength() == 0)
			nothingInThere();
		else
			somethingInThere();
	}

	
	
	
	
	
	
	
	void nothingSelected() {
		// A multiply filter darkens the icon to show there is nothing to block; somethingSelected
		// removes the filter again.
		b_block.getDrawable().setColorFilter(0x40404040, PorterDuff.Mode.MULTIPLY);
		b_block.invalidate();
	}

	void somethingSelected() {
		b_block.getDrawable().setColorFilter(null);
		b_block.invalidate();
	}

	void nothingInThere() {
		b_clear.getDrawable().setColorFilter(0x40404040, PorterDuff.Mode.MULTIPLY);
		b_clear.invalidate();
	}

	void somethingInThere() {
		b_clear.getDrawable().setColorFilter(null);
		b_clear.invalidate();
	}

	
	
	@Override
	public void appended(final LogRecord lr) {
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					final TableRow v = generateView(lr);
					final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
					tl.addView(v,lp);
					// Checks the autoscroll flag after the row is added, so the view follows new
					// entries only when the user was already at the bottom.
					svv.autoScrollDownIfAtEnd();
					updateButtons();
				}
			});
	}

	@Override
	public void removed(final LogRecord lr) {
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The key is dropped from the selection before the row goes, so blockClicked
					// never looks up a view that no longer exists.
					isSelected.delete(lr.key);
					final View v = findViewById(lr.key);
					final int h = v.getHeight();
					tl.removeView(v);
					// When the user has scrolled away from the end, content above the viewport
					// shrinks by the row height, so scrolling back by h keeps the same rows in
					// view. For example, with scrollY at 300 and a 40 pixel row, the view moves to
					// 260.
					if (!svv.autoscroll && svv.getScrollY() >= h)
						svv.scrollBy(0, -h);
				}
			});
	}

	
	

	TableRow generateView(LogRecord lr) {
		Context ctx = getContext();
		TableRow tr = new TableRow(ctx);
		// The row id is the record key, which findViewById in blockClicked and removed relies on.
		tr.setId(lr.key);

		View icon;
		switch (lr.type) {
		case LOGTYPE_PERMITTED:
			final ImageView iv_permitted = new ImageView(ctx);
			iv_permitted.setImageResource(R.drawable.icon_permitted);
			icon = iv_permitted;
			// Only permitted entries get a click listener, so they are the only rows that can be
			// selected and blocked.
			final OnClickListener ocl = new MyOnClickListener(lr); 
			tr.setOnClickListener(ocl);
			break;
		case LOGTYPE_BLOCKED:
			final ImageView iv_blocked = new ImageView(ctx);
			iv_blocked.setImageResource(R.drawable.icon_blocked);
			icon = iv_blocked;
			break;
		case LOGTYPE_ON_BLACKLIST:
			final ImageView iv_black = new ImageView(ctx);
			iv_black.setImageResource(R.drawable.icon_on_blacklist);
			icon = iv_black;
			break;
		case LOGTYPE_ON_WHITELIST:
			final ImageView iv_white = new ImageView(ctx);
			iv_white.setImageResource(R.drawable.icon_on_whitelist);
			icon = iv_white;
			break;
		default:
			// An unknown type gets an empty Space of icon size, so the text columns still line up.
			icon = new Space(ctx);
			break;
		}
		android.widget.TableRow.LayoutParams icon_lp = new TableRow.LayoutParams(iconSize,iconSize,0);
		icon_lp.gravity = Gravity.CENTER_VERTICAL;
		tr.addView(icon,icon_lp);

		Space sp1 = new Space(ctx);
		android.widget.TableRow.LayoutParams sp1_lp = new TableRow.LayoutParams(SPACE,SPACE,0);
		tr.addView(sp1,sp1_lp);

		TextView tv = new TextView(ctx);
		tv.setText(lr.what);
		android.widget.TableRow.LayoutParams tv_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
		tr.addView(tv,tv_lp);
		
		// The second text column is added only when the record has extra text, so rows can differ
		// in cell count.
		if (lr.text != null) {
			Space sp2 = new Space(ctx);
			android.widget.TableRow.LayoutParams sp2_lp = new TableRow.LayoutParams(SPACE,SPACE,0);
			tr.addView(sp2,sp2_lp);

			TextView tv2 = new TextView(ctx);
			tv2.setText(lr.text);
			android.widget.TableRow.LayoutParams tv2_lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
			tr.addView(tv2,tv2_lp);
		}
		
		return tr;
	}

	
	
	
	
	
	






	class ObservableScrollView extends ScrollView {
		boolean autoscroll;
		View child;

		public ObservableScrollView(Context context) {
			super(context);
		}

		public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ObservableScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onScrollChanged (int x, int y, int oldx, int oldy) {
			super.onScrollChanged(x, y, oldx, oldy);
			// The view is at the end exactly when the viewport bottom (height plus scroll offset)
			// equals the content height. Any other position turns autoscroll off.
			if (getHeight() + y == child.getHeight())
				autoscroll = true;
			else
				autoscroll = false;
		}

		public void autoScrollDownIfAtEnd() {
			if (autoscroll)
				scrollToEnd();
		}

		public void scrollToEnd() {
			// Scrolls so the viewport bottom meets the content bottom, and sets autoscroll
			// directly, since scrollTo may not report a change when the position is already at the
			// end.
			scrollTo(0,child.getHeight()-getHeight());
			autoscroll = true;
		}

		@Override
		public void addView(View v) {
			super.addView(v);
			// Only this overload records the child, and later height checks read child.
			child = v;
		}
	}
	
	class MyOnClickListener implements OnClickListener {
		/**
		 * Holds the record weakly so the listener does not keep a record alive after the log drops
		 * it. Once it is collected, clicks do nothing.
		 */
		WeakReference<LogRecord> w_lr;
		MyOnClickListener(LogRecord lr) {
			w_lr = new WeakReference<LogRecord>(lr);
		}
		@Override
		public void onClick(View v) {
			final LogRecord lr = w_lr.get();
			if (lr != null) {
				// Toggles selection. The background color and the isSelected entry are always
				// changed together so that the highlight matches the set.
				if (isSelected.get(lr.key)) {
					isSelected.delete(lr.key);
					v.setBackgroundColor(COLOR_BACKGROUND_NORMAL);
				}
				else {
					isSelected.put(lr.key, true);
					v.setBackgroundColor(COLOR_BACKGROUND_SELECTED);
				}
				updateButtons();
			}
		}
	}

}
