/*
 * Builds the about dialog as a scrollable column: the splash image scaled to the screen, app name,
 * tagline, version, an HTML explanation and two buttons. The title bar is dropped before
 * setContentView, as window features must be requested before content is set. "Add all" fills both
 * blacklists of the bound service and refreshes the activity's tables; "OK" only sets a static
 * MainActivity flag and closes.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

public class About extends Dialog {

	/**
	 * Splash image size in pixels used for scaling; SAFETY_MARGIN is subtracted from both screen
	 * and image sizes so the image draws slightly smaller than its fitted space.
	 */
	static final int IMAGE_WIDTH = 650 - 25;
	static final int IMAGE_HEIGHT = 460 - 18;
	static final int SAFETY_MARGIN = 24;
	
	protected About(final MainActivity context, final DNSBlockingService dbs) {
		super(context);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		this.setContentView(this.makeAbout(context, dbs));
	}

	View makeAbout(final MainActivity context, final DNSBlockingService dbs) {
		
		// Full display size in pixels; the image is fitted to it, not to the dialog.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.splash);
		
		int width = IMAGE_WIDTH - SAFETY_MARGIN;  // 601
		int height = IMAGE_HEIGHT - SAFETY_MARGIN;  // 418
		// Scale starts at a cap of 10 and drops to the smaller of the width and height ratios,
		// keeping the aspect ratio. On a 1080x1920 screen the ratios are (1080-24)/625 = 1.6896
		// and (1920-24)/442 ≈ 4.29, so the image is laid out at 1015 by 706 pixels.
		float scale = 10f;
		scale = Math.min(scale, ((float)(screenWidth - SAFETY_MARGIN)) / ((float)IMAGE_WIDTH));
		scale = Math.min(scale, ((float)(screenHeight - SAFETY_MARGIN)) / ((float)IMAGE_HEIGHT));
		
		width = (int)(width * scale);
		height = (int)(height * scale);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The returned ScrollView keeps the text and buttons reachable when the image fills most
		// of the screen.
		ScrollView sv = new ScrollView(context);
		sv.addView(ll);
		LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(
				width, height);
		ll.addView(iv, iv_lp);
		
		TextView label_title  = new TextView(context);
		label_title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		label_title.setText(context.getText(R.string.app_name));
		LinearLayout.LayoutParams label_title_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		label_title_lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(label_title, label_title_lp);

		TextView label_tag  = new TextView(context);
		label_tag.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		label_tag.setText(context.getText(R.string.tagline));
		label_tag.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams label_tag_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		label_tag_lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(label_tag, label_tag_lp);
		
		Space sp0 = new Space(context);
		LinearLayout.LayoutParams sp0_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 10);
		ll.addView(sp0, sp0_lp);

		TextView label_version = new TextView(context);
		label_version.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		String version;
		// If the package manager cannot find this package, the platform's unknown-name string is
		// shown in place of the version.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = context.getText(android.R.string.unknownName).toString();
		}
		// The version resource is a format pattern taking the version name.
		label_version.setText(String.format(context.getString(R.string.version),
				version));
		LinearLayout.LayoutParams label_version_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		label_version_lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(label_version, label_version_lp);
		
		Space sp1 = new Space(context);
		LinearLayout.LayoutParams sp1_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 30);
		ll.addView(sp1, sp1_lp);

		TextView text = new TextView(context);
		// The explanation resource holds HTML markup, rendered as styled text.
		text.setText(Html.fromHtml(context.getString(R.string.explanation)));
		LinearLayout.LayoutParams text_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		text_lp.setMargins(10, 10, 10, 10);
		ll.addView(text, text_lp);
		
		LinearLayout llb = new LinearLayout(context);
		LinearLayout.LayoutParams llb_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llb_lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(llb, llb_lp);
		
		Button b_add_all = new Button(context);
		b_add_all.setText(context.getString(R.string.add_all));
		// Unlike OK, this leaves MainActivity.aboutDialogAlreadyStarted unchanged.
		b_add_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				About.this.addAll(dbs, context);
				About.this.cancel();
			}
		});
		llb.addView(b_add_all);

		Button b_ok = new Button(context);
		b_ok.setText(android.R.string.ok);
		b_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.aboutDialogAlreadyStarted = true;
				About.this.cancel();
			}
		});
		llb.addView(b_ok);

		return sv;
	}

	/**
	 * Adds the lists to both service blacklists before calling updateTable on the matching
	 * activity tables, so the tables show the new entries; dbs must be connected, as it is used
	 * unchecked.
	 */
	void addAll(final DNSBlockingService dbs, final MainActivity ma) {
		dbs.blacklist.addLists();
		dbs.ipblacklist.addLists();
		ma.etl_blocklist.updateTable();
		ma.etl_ipblocklist.updateTable();
	}
}
