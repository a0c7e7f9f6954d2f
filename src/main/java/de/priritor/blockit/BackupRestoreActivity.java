/*
 * Backs up, replaces or merges the DNS and IP blocklists of DNSBlockingService using text files
 * picked in a FileSelector. onStart binds to and starts the service; once connected, backupRestore
 * wires six buttons to their lists. The chosen path is handled on a new thread that writes or
 * reads the list, then sets a result Intent with a "toast" message and finishes the activity.
 */
package de.priritor.blockit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.samsung.sprc.fileselector.FileOperation;
import com.samsung.sprc.fileselector.FileSelector;
import com.samsung.sprc.fileselector.FileUtils;
import com.samsung.sprc.fileselector.OnHandleFileListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class BackupRestoreActivity extends Activity {

	/**
	 * Failure code, distinct from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public final static int RESULT_ERROR = 2;

	public final static int RESULT_MASK_NONE = 0xff00;

	/**
	 * Refresh codes share the high byte 0x10: ANDed with RESULT_MASK_NONE each gives
	 * RESULT_REFRESH_NONE, e.g. 0x1002 & 0xff00 = 0x1000, while the low byte names the list.
	 */
	public final static int RESULT_REFRESH_NONE = 0x1000;
	public final static int RESULT_REFRESH_BLOCKLIST = 0x1001;
	public final static int RESULT_REFRESH_IPBLOCKLIST = 0x1002;
	public final static int RESULT_REFRESH_ALL = 0x10ff;

	
	/**
	 * Set on connect and cleared on disconnect; backupRestore dereferences it, so it runs only
	 * after connecting.
	 */
	private DNSBlockingService dbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backuprestore);
    }
	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; startService keeps it running after
		// onStop unbinds.
		Intent serviceIntent = new Intent(this, DNSBlockingService.class);
		bindService(serviceIntent, this.dbsConnection,
				Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
		this.startService(serviceIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Exceptions from unbinding, e.g. when never bound, are swallowed.
		try {
			unbindService(this.dbsConnection);
		} catch (Exception e) {

		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	/**
	 * Load buttons pass merge false to replace a list and merge buttons pass true; DNS buttons
	 * report RESULT_REFRESH_BLOCKLIST and IP buttons RESULT_REFRESH_IPBLOCKLIST on success.
	 */
	protected void backupRestore() {
	
		Button b = (Button)findViewById(R.id.br_button_backup_dns);
		b.setOnClickListener(new OCL_Backup(dbs.blacklist));
		
		b = (Button)findViewById(R.id.br_button_backup_ip);
		b.setOnClickListener(new OCL_Backup(dbs.ipblacklist));
		
		b = (Button)findViewById(R.id.br_button_load_dns);
		b.setOnClickListener(new OCL_Load(dbs.blacklist, RESULT_REFRESH_BLOCKLIST, false));
		
		b = (Button)findViewById(R.id.br_button_load_ip);
		b.setOnClickListener(new OCL_Load(dbs.ipblacklist, RESULT_REFRESH_IPBLOCKLIST, false));
		
		b = (Button)findViewById(R.id.br_button_merge_dns);
		b.setOnClickListener(new OCL_Load(dbs.blacklist, RESULT_REFRESH_BLOCKLIST, true));
		
		b = (Button)findViewById(R.id.br_button_merge_ip);
		b.setOnClickListener(new OCL_Load(dbs.ipblacklist, RESULT_REFRESH_IPBLOCKLIST, true));
	}

	/*package*/ class OCL_Backup implements View.OnClickListener {
		
		ImportableExportableBlacklist iebl;
		
		public OCL_Backup(ImportableExportableBlacklist iebl) {
			this.iebl = iebl;
		}

		@Override
		public void onClick(View arg0) {
			BackupRestoreActivity.this.saveFiltersToFile(iebl);
		}
		
	}

	/*package*/ class OCL_Load implements View.OnClickListener {
		
		ImportableExportableBlacklist iebl;
		int returnCode;
		boolean merge;
		
		public OCL_Load(ImportableExportableBlacklist iebl, int returnCode, boolean merge) {
			this.iebl = iebl;
			this.returnCode = returnCode;
			this.merge = merge;
		}
		
		@Override
		public void onClick(View arg0) {
			BackupRestoreActivity.this.loadFiltersFromFile(iebl, returnCode, merge);
		}
	}
	
	protected void saveFiltersToFile(final ImportableExportableBlacklist filter) {
		String[] filters = { ".txt",
		FileUtils.FILTER_ALLOW_ALL };

		OnHandleFileListener listener = new OnHandleFileListener() {
			@Override
			public void handleFile(String filePath) {
				// Forces a .txt extension: "backup" becomes "backup.txt", "lists.txt" stays.
				final String f_filePath = filePath.endsWith(".txt")
						? filePath : filePath + ".txt" ;

				// File I/O runs off the UI thread; this thread also sets the result and finishes
				// the activity.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						saveFiltersToFile(f_filePath, filter);
					}
				});
				t.start();
			}
		};
		FileSelector fs = new FileSelector(BackupRestoreActivity.this,
				FileOperation.SAVE, listener, filters);
		fs.show();
	}

	/**
	 * Closing the PrintWriter flushes its buffered text to the file; every caught outcome ends in
	 * finish.
	 */
	protected void saveFiltersToFile(String filePath,
			ImportableExportableBlacklist filter) {
		String toast = null;
		int resultCode = RESULT_OK;

		File f = new File(filePath);
		try {
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(fos);

			filter.writeToFile(pw);

			pw.close();

			resultCode = RESULT_OK;
			toast = getString(R.string.message_filters_exported_to_file,
					filePath);
		} catch (FileNotFoundException e) {
			toast = getString(R.string.error_could_not_write_file, filePath);
			resultCode = RESULT_ERROR;
			System.out.println("huh? file not found? " + filePath);
		} catch (IOException e) {
			toast = getString(R.string.error_could_not_write_file, filePath);
			resultCode = RESULT_ERROR;
			System.out.println("huh? io error? " + filePath);
		}

		Intent _result = new Intent();
		if (toast != null)
			_result.putExtra("toast", toast);
		setResult(resultCode, _result);
		finish();
	}


	/**
	 * Same flow as saving, but in LOAD mode and with the path used unchanged.
	 */
	protected void loadFiltersFromFile(final ImportableExportableBlacklist filter, final int returnCode, final boolean merge) {
	
		String[] filters = { ".txt",
		FileUtils.FILTER_ALLOW_ALL };

		OnHandleFileListener listener = new OnHandleFileListener() {
			@Override
			public void handleFile(String filePath) {
				// The chosen file is read as it is named; the selector has checked that it exists.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						loadFiltersFromFile(filePath, filter, returnCode, merge);
					}
				});
				t.start();
			}
		};
		FileSelector fs = new FileSelector(BackupRestoreActivity.this,
				FileOperation.LOAD, listener, filters);
		fs.show();
	}

	
	/**
	 * Merge appends the file's entries, otherwise readFromFile loads them; on IOException the
	 * caller's refresh code is replaced by RESULT_ERROR, so success and failure stay
	 * distinguishable.
	 */
	protected void loadFiltersFromFile(String filePath, ImportableExportableBlacklist filter, int returnCode, boolean merge) {
		String toast = null;
		
		try {
			if (merge) {
				filter.appendFromFile(filePath, true);
			} else {
				filter.readFromFile(filePath, true);
			}
			toast = getString(R.string.message_filters_read_from_file, filePath);
		} catch ( IOException e ) {
			toast = getString(R.string.error_could_not_load_file, filePath);
			returnCode = RESULT_ERROR;
		}

		Intent _result = new Intent();
		if (toast != null)
			_result.putExtra("toast", toast);
		setResult(returnCode, _result);
		finish();
	}
	
	/**
	 * The binder cast gives the service object directly, which works only when the service runs in
	 * this process.
	 */
	private ServiceConnection dbsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			dbs = ((DNSBlockingService.DNSBlockingServiceBinder) service).getService();
			backupRestore();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			dbs = null;
		}
	};

}
