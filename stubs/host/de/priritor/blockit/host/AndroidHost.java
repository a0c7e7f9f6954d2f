/*
 * Stand-in for what the Android system does for the app when it starts, which Robolectric does not
 * do by itself: it creates DNSBlockingService, delivers its start command, hands its binder to the
 * app's bindService calls, binds the billing stand-in for LikeActivity's intent, and starts the
 * activity of the manifest's launcher intent. Nothing more.
 */
package de.priritor.blockit.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import de.priritor.blockit.DNSBlockingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class AndroidHost {

	public static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BILLING_PACKAGE = "com.android.vending";

	private AndroidHost() {
	}

	public static DNSBlockingService startService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<DNSBlockingService> sc = Robolectric.buildService(DNSBlockingService.class).create();
		Intent intent = new Intent(app, DNSBlockingService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), sc.get().onBind(intent));
		sc.startCommand(0, 1);
		return sc.get();
	}

	public static void bindBilling(Service billing) {
		Intent intent = new Intent(BILLING_ACTION).setPackage(BILLING_PACKAGE);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(BILLING_PACKAGE, billing.getClass().getName()), billing.onBind(intent));
	}

	/** Starts the launcher activity with the service running and the billing stand-in bound. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		startService();
		bindBilling(Robolectric.setupService(BillingService.class));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launcher).setup();
	}
}
