/*
 * Shows the main screen of the DNS-blocking app and drives its service: onStart binds to and
 * starts DNSBlockingService, and onServiceConnected keeps the service reference, registers this
 * activity as listener, builds the screen and may show the about dialog. The screen is rebuilt on
 * every connection from two list selectors, one switchable table container and a live log box, all
 * tied to the service's lists. The start/stop menu item follows the service's state through
 * invalidateOptionsMenu. Starting needs the user's VPN consent, which comes back through
 * onActivityResult, possibly before the service is connected again.
 */
package de.priritor.blockit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Stack;

public class MainActivity extends Activity implements DNSBlockingService.Listener {

	protected static final String LOG_TAG = "MainActivity";
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the drawing methods and
	 * splash only run from onServiceConnected, where it has just been set.
	 */
	private DNSBlockingService dbs;
	/**
	 * Request codes that let onActivityResult tell the VPN consent answer from a backup/restore
	 * outcome.
	 */
	private static final int FIRE_UP_CONNECTION=10628;
	private static final int BACKUPRESTORE=31311;
	static boolean aboutDialogAlreadyStarted;
	/**
	 * Set when the VPN consent arrives before the service is connected.
	 */
	boolean startWhenConnected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent i=new Intent(this, DNSBlockingService.class);
		// BIND_AUTO_CREATE creates the service for the binding, and the startService call after it
		// keeps the service running once this activity unbinds in onStop.
		bindService(i, dbsConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		startService(i);

	}

	protected void onResume() {
		super.onResume();
		// Rebuilding the options menu runs onCreateOptionsMenu again, which refreshes the
		// start/stop item.
		invalidateOptionsMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// the next onStart binds again, and onServiceConnected adds the listener and a new log box
		if (dbs!=null) {
			dbs.removeListener(this);
			dbs.log.unregisterWatcher(lbl);
		}
		try {
			unbindService(dbsConnection);
		} catch (Exception e) {
			//exceptions from unbindService are ignored
		}
	}

	private ServiceConnection dbsConnection=new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			dbs = ((DNSBlockingService.DNSBlockingServiceBinder)service).getService();
			dbs.addListener(MainActivity.this);
			// The screen is built here rather than in onCreate because the tables and the log box
			// are made from the service's lists.
			draw();
			invalidateOptionsMenu();
			splash();
			if (startWhenConnected) {
				startWhenConnected=false;
				// A consent that arrived while disconnected is replayed now that dbs is set; the
				// flag is cleared first so it is used only once.
				onActivityResult(FIRE_UP_CONNECTION, RESULT_OK, null);
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			dbs = null;
		}
	};

	Menu mMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_like).setIntent(new Intent(this, LikeActivity.class));
		mMenu=menu;
		// The menu exists only from here on, so the start/stop item is set up now.
		updateStartStopButton();
		return super.onCreateOptionsMenu(menu);
	}

	void updateStartStopButton() {
		// Posted to the UI thread because status changes may arrive on other threads. With no
		// service the item is hidden; otherwise its icon and title offer the opposite of the
		// current state, e.g. stop while isRunning is true.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MenuItem item=mMenu.findItem(R.id.menu_startstop);
					if (dbs==null) {
						//still null
						item.setEnabled(false);
						item.setVisible(false);
					} else {
						item.setEnabled(true);
						item.setVisible(true);
						if (dbs.isRunning) {
							item.setIcon(R.drawable.ic_action_stop);
							item.setTitle(R.string.action_stop);
						} else {
							item.setIcon(R.drawable.ic_action_start);
							item.setTitle(R.string.action_start);
						}
					}
				} catch (NullPointerException npe) {
					//menu object probably not ready
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc=true;
		int id=item.getItemId();

		switch (id) {
		case R.id.menu_startstop: {
			closeOptionsMenu();
			// With no service connected the item does nothing.
			if (dbs!=null) {
				if (dbs.isRunning) {
					dbs.stop();
				} else {
					// Once consent was recorded, start directly; otherwise ask VpnService.prepare,
					// which returns an Intent only when the user still has to agree, and null when
					// consent is already granted.
					if (dbs.vpnServicePrepared) {
						dbs.start();
					} else {
						Log.d(LOG_TAG,"preparing VPN service");
						Intent i=VpnService.prepare(MainActivity.this);
						if (i!=null) {
							try {
								startActivityForResult(i, FIRE_UP_CONNECTION);
							} catch (ActivityNotFoundException e) {
								Log.e(LOG_TAG, "Could not launch VpnService, looks like it does not exist on your phone");
							}
						} else {
							//the permission has already been granted
							onActivityResult(FIRE_UP_CONNECTION, RESULT_OK, null);
						}
					}
				}
			}
			break;
		}
		case R.id.menu_like: {
			closeOptionsMenu();
			Intent i=new Intent(this,LikeActivity.class);
			startActivity(i);
			break;
		}
		case R.id.settings_menu_backup_restore: {
			Intent i = new Intent(this, BackupRestoreActivity.class);
			startActivityForResult(i, BACKUPRESTORE);
			break;
		}
		case R.id.menu_about: {
			showSplash();
			break;
		}
		default: {
			// Unhandled items go to the superclass and report false so other handlers may take
			// them.
			super.onOptionsItemSelected(item);
			rc=false;
			break;
		}
		}

		return rc;
	}

	/**
	 * Popups pushed here are closed one per back press, newest first, before the back key reaches
	 * the activity.
	 */
	Stack<PopupWindow> windowStack=new Stack<PopupWindow>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (!windowStack.isEmpty()) {
				PopupWindow pw=windowStack.pop();
				pw.dismiss();
				rc=true;
			} else {
				rc=super.onKeyDown(keyCode, event);
			}
		} else {
			rc=super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch(request) {
		case FIRE_UP_CONNECTION: {
			if (result==RESULT_OK) {
				Log.d(LOG_TAG,"user has agreed to allow VPN service");
				// A screen recreated meanwhile gets the answer before its service is connected;
				// the start then follows in onServiceConnected. vpnServicePrepared then skips the
				// consent step on later starts.
				if (dbs==null) {
					startWhenConnected=true;
					break;
				}
				dbs.vpnServicePrepared=true;
				dbs.start();
			} else {
				Log.e(LOG_TAG,"user has refused to allow VPN service");
				invalidateOptionsMenu(); //to re-enable the start button
			}
			break;
		}
		case BACKUPRESTORE: {
			//reload cache if something was restored
			if ((result & BackupRestoreActivity.RESULT_MASK_NONE)==BackupRestoreActivity.RESULT_REFRESH_NONE) {
				// Each refresh bit reloads only its own table, so the screen shows the restored
				// entries.
				if ((result & BackupRestoreActivity.RESULT_REFRESH_BLOCKLIST)==BackupRestoreActivity.RESULT_REFRESH_BLOCKLIST) {
					etl_blocklist.updateTable();
				}
				if ((result & BackupRestoreActivity.RESULT_REFRESH_IPBLOCKLIST)==BackupRestoreActivity.RESULT_REFRESH_IPBLOCKLIST) {
					etl_ipblocklist.updateTable();
				}
			}
			break;
		}
		}
		//there may be a toast to show
		if (data!=null) {
			// Any request may carry a message in its result Intent under RESULT_EXTRA_TOAST; it is
			// shown after the request-specific handling.
			String toastmsg=data.getStringExtra(RESULT_EXTRA_TOAST);
			if (toastmsg!=null) {
				Toast toast=Toast.makeText(this,toastmsg,Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	public static final String RESULT_EXTRA_TOAST="toast";

	@Override
	public void dnsBlockingServiceStatusChange() {
		//this may be called from a different thread, that's why we need it on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	void draw() {
		// Clearing the main layout first makes a reconnect rebuild the screen instead of appending
		// to it. The blocklist goes before the log box because LogBoxLayout takes etl_blocklist,
		// which drawBlocklist creates.
		LinearLayout llm=(LinearLayout)findViewById(R.id.LinearLayoutMain);
		llm.removeAllViews();
		drawBlocklist();
		drawLogBoxLayout();
	}

	/**
	 * One tab-like header: clicking it makes its index the shown table. The outer layout ll takes
	 * the click, the inner layout ill carries the background that setSelected switches between
	 * gray and light gray, and spacers of LISTSELECTOR_MARGIN pixels pad the text on both sides.
	 */
	class ListSelector {
		final int index;
		final int text;
		LinearLayout ll;
		LinearLayout ill;
		TextView tv;
		ListSelector(int index, int text) {
			this.index=index;
			this.text=text;
			ll = new LinearLayout(MainActivity.this);
			ill = new LinearLayout(MainActivity.this);
			LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			ilp.bottomMargin = LISTSELECTOR_MARGIN;
			ilp.topMargin = LISTSELECTOR_MARGIN;
			ilp.leftMargin = LISTSELECTOR_MARGIN;
			ilp.rightMargin = LISTSELECTOR_MARGIN;
			Space spl=new Space(MainActivity.this);
			LinearLayout.LayoutParams lp_sp1 = new LinearLayout.LayoutParams(
					LISTSELECTOR_MARGIN,
					0, 0);
			ill.addView(spl,lp_sp1);
			tv = new TextView(MainActivity.this);
			tv.setText(text);
			tv.setTextAppearance(MainActivity.this, android.R.style.TextAppearance_Medium);
			ill.addView(tv, ilp);
			Space spr=new Space(MainActivity.this);
			LinearLayout.LayoutParams lp_spr = new LinearLayout.LayoutParams(
					LISTSELECTOR_MARGIN,
					0, 0);
			ill.addView(spr,lp_spr);
			ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			lp.bottomMargin = LISTSELECTOR_MARGIN;
			lp.topMargin = LISTSELECTOR_MARGIN;
			lp.leftMargin = LISTSELECTOR_MARGIN;
			lp.rightMargin = LISTSELECTOR_MARGIN;
			ll.addView(ill, lp);

			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					blocklistContainerContent=index;
					updateBlocklistContainer();
				}
			});
		}
		View getAsView() {
			return ll;
		}
		void setSelected(boolean yesno) {
			if (yesno) {
				ill.setBackgroundColor(LISTSELECTOR_SELECTED);
			} else {
				ill.setBackgroundColor(LISTSELECTOR_UNSELECTED);
			}
		}
	}

	LinearLayout blocklistContainer;
	ListSelector[] listSelectors;
	/**
	 * Index of the table shown, 0 for domain names and 1 for networks; it starts at 0 and survives
	 * redraws of the same activity.
	 */
	int blocklistContainerContent;
	EditableTableLayout etl_ipblocklist;
	EditableTableLayout etl_blocklist;
	private static final int LISTSELECTOR_UNSELECTED=Color.GRAY;
	private static final int LISTSELECTOR_SELECTED=Color.LTGRAY;
	private static final int LISTSELECTOR_MARGIN=4;

	void drawBlocklist() {
		LinearLayout llm=(LinearLayout)findViewById(R.id.LinearLayoutMain);

		LinearLayout llsel = new LinearLayout(this);
		listSelectors = new ListSelector[2];
		listSelectors[0] = new ListSelector(0,R.string.title_blocked_domain_names);
		listSelectors[1] = new ListSelector(1,R.string.title_blocked_networks);
		llsel.addView(listSelectors[0].getAsView());
		llsel.addView(listSelectors[1].getAsView());
		llm.addView(llsel);

		blocklistContainer = new LinearLayout(this);
		// The table container gets weight 0.3 and the log box 0.6, so the log box takes twice as
		// much spare height; the selector row and log title take none.
		LinearLayout.LayoutParams etl_blocklist_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
		llm.addView(blocklistContainer, etl_blocklist_lp);


		// Only the network table gets the service as third argument; the domain table gets null.
		etl_blocklist = new EditableTableLayout(this, dbs.blacklist, null);
		etl_blocklist.haveClearButton(true);
		etl_blocklist.haveEditButton(true);

		etl_ipblocklist = new EditableTableLayout(this, dbs.ipblacklist, dbs);
		etl_ipblocklist.haveClearButton(true);
		etl_ipblocklist.haveEditButton(true);

		updateBlocklistContainer();
	}

	void updateBlocklistContainer() {
		// The container is refilled on each switch; a content value other than 0 or 1 leaves it
		// empty with no selector highlighted.
		blocklistContainer.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		for (int i=0; i<listSelectors.length; i++) {
			listSelectors[i].setSelected(i==blocklistContainerContent);
		}
		switch (blocklistContainerContent) {
		case 0: {
			blocklistContainer.addView(etl_blocklist,lp);
			break;
		}
		case 1: {
			blocklistContainer.addView(etl_ipblocklist,lp);
			break;
		}
		}
	}

	LogBoxLayout lbl;
	void drawLogBoxLayout() {
		LinearLayout llm=(LinearLayout)findViewById(R.id.LinearLayoutMain);

		TextView tv_title_lbl=new TextView(this);
		tv_title_lbl.setText(R.string.title_live_logs);
		tv_title_lbl.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		LinearLayout.LayoutParams tv_title_lbl_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		llm.addView(tv_title_lbl,tv_title_lbl_lp);

		lbl=new LogBoxLayout(this,dbs,etl_blocklist);
		LinearLayout.LayoutParams lbl_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f);
		llm.addView(lbl,lbl_lp);

		lbl.scrollToEnd();
	}

	/**
	 * Shows the about dialog once per versionCode: the stored splashVersion is compared with the
	 * installed versionCode and updated before the dialog shows. E.g. a stored 0 (the default) and
	 * versionCode 7 show it and store 7, so later connections skip it. If the package lookup
	 * fails, version stays 0 and matches the default.
	 */
	void splash() {
		SharedPreferences sp=dbs.getSettings();
		int versionSplash = sp.getInt("de.priritor.blockit.splashVersion", 0);
		int version = 0;
		try {
			PackageInfo pInfo = (getPackageManager().getPackageInfo(getPackageName(), 0));
			version=pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (versionSplash!=version) {
			SharedPreferences.Editor e = sp.edit();
			e.putInt("de.priritor.blockit.splashVersion", version);
			e.apply();

			Dialog d = new About(this, dbs);
			d.show();
		}
	}

	/**
	 * Shows the about dialog every time, from the menu.
	 */
	void showSplash() {
		Dialog d = new About(this, dbs);
		d.show();
	}


}
