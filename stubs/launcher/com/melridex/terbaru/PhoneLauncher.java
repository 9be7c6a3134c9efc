// The stand-in for the phone (stubs/, not part of the app): starts the app in Robolectric. See the class comment.
package com.melridex.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in for the phone: runs the app in Robolectric (not a test; a plain `mvn test` skips it).
 *
 * It starts the activity named by the system property {@code activity} (default: the manifest's first
 * launcher activity), plays the system's part for the app's services (creates a service when it is first
 * bound or started, hands bindService the binder its onBind returns, delivers each startService intent to
 * onStartCommand), lets MediaPlayer accept any source (30 s of virtual audio each), runs the main looper
 * for {@code seconds} (default 5) of virtual time, then prints every visible text and writes a screenshot
 * of the window to {@code screenshot} (default target/screenshot.png).
 *
 * The app's tests use the same phone: PhoneContext as a shadow, then serviceFor, deliverStartedServices
 * and reset (between tests).
 *
 * mvn -q test -Dtest=PhoneLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dactivity=com.melridex.terbaru.Audio237279
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = PhoneLauncher.PhoneContext.class)
public class PhoneLauncher {

	/** The app's running services and their binders, by class name. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<String, IBinder> binders = new HashMap<>();
	/** startService intents not yet delivered (Robolectric's own list mixes them with bindService intents). */
	private static final List<Intent> started = Collections.synchronizedList(new ArrayList<Intent>());
	private static int startId;

	/** The phone's side of startService and bindService, for the app's own services. */
	@Implements(className = "android.app.ContextImpl")
	public static class PhoneContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			// Unlike Android, which creates the service and calls its onStartCommand itself, this
			// only queues the intent, so nothing reaches the service until deliverStartedServices
			// runs, which launch does between its 100 ms looper ticks.
			started.add(service);
			return super.startService(service);
		}

		@Implementation
		@Override
		protected ComponentName startServiceAsUser(Intent service, UserHandle user) {
			started.add(service);
			return super.startServiceAsUser(service, user);
		}

		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			// The binder is taken from onBind once per service class and reused for every later
			// bind, even one with a different action or extras, whereas Android asks onBind again
			// for an intent that does not match an earlier one.
			offerBinder(service);
			return super.bindService(service, connection, flags);
		}

		@Implementation
		@Override
		protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection connection) {
			offerBinder(service);
			return super.bindService(service, flags, executor, connection);
		}

		@Implementation
		@Override
		protected boolean bindServiceAsUser(Intent service, ServiceConnection connection, int flags, UserHandle user) {
			offerBinder(service);
			return super.bindServiceAsUser(service, connection, flags, user);
		}
	}

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));

		String name = System.getProperty("activity", "");
		if (name.isEmpty()) {
			name = firstLauncherActivity(app);
		}
		System.out.println("phone: starting " + name);
		Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();

		long millis = (long) (Double.parseDouble(System.getProperty("seconds", "5")) * 1000);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < millis; t += 100) {
			deliverStartedServices();
			looper.idleFor(Duration.ofMillis(100));
			Thread.sleep(30); // real time for the app's background threads (downloads, tasks)
		}
		deliverStartedServices();
		looper.idle();

		View decor = activity.getWindow().getDecorView();
		System.out.println("phone: visible texts of " + name + ":");
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("phone: dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("phone: last toast: " + ShadowToast.getTextOfLatestToast());
		}
		File png = new File(System.getProperty("screenshot", "target/screenshot.png"));
		screenshot(decor, png);
		System.out.println("phone: screenshot " + png.getAbsolutePath());
	}

	/** Forgets the services of the last test (the statics outlive a test in Robolectric's sandbox). */
	static void reset() {
		services.clear();
		binders.clear();
		started.clear();
	}

	/** The first activity of this package that answers MAIN / LAUNCHER, as a phone's home screen finds it. */
	private static String firstLauncherActivity(Application app) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest has no launcher activity");
		}
		return found.get(0).activityInfo.name;
	}

	/** The running service of this app that the intent names, created (onCreate) on first use; null if none. */
	static ServiceController<? extends Service> serviceFor(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			return null;
		}
		String className = component.getClassName();
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			}
			catch (ClassNotFoundException e) {
				return null;
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Lets Robolectric hand this bind the binder the service's onBind returns (asked once per service). */
	private static void offerBinder(Intent intent) {
		ServiceController<? extends Service> controller = serviceFor(intent);
		if (controller == null) {
			return;
		}
		String className = intent.getComponent().getClassName();
		if (!binders.containsKey(className)) {
			binders.put(className, controller.get().onBind(intent));
		}
		shadowOf(RuntimeEnvironment.getApplication())
			.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binders.get(className));
	}

	/** Hands each intent the app passed to startService to its service's onStartCommand. */
	static void deliverStartedServices() {
		while (!started.isEmpty()) {
			Intent intent = started.remove(0);
			ServiceController<? extends Service> controller = serviceFor(intent);
			if (controller == null) {
				System.out.println("phone: no service for " + intent);
				continue;
			}
			// startId counts across all services together, so a service's first start can get an
			// id above 1, unlike Android, where each service's start ids begin at 1; the flags are
			// always 0 here.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void screenshot(View view, File png) throws Exception {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = png.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
