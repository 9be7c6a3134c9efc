/*
 * Checks how Market205471 opens this app's store page. With a market: viewer it opens the market
 * link, with only an http viewer it falls back to the web page, and with neither it shows a toast.
 * It also checks the manufacturer switch to the Amazon link and how MarketHelper parses sub-links.
 * Build.MANUFACTURER is a static field changed by reflection, so the real value is captured when
 * the test is constructed and put back after each test.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Market205471Test {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read before any test overwrites it, so restoreMaker can restore the real value.
	 */
	private final String maker = Build.MANUFACTURER;

	@After
	public void restoreMaker() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
	}

	private String opened() {
		// Robolectric queues started activities, and each call takes the next one. A null result
		// means nothing was started since the last call.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getAction() + " " + intent.getDataString();
	}

	/**
	 * Registers a fake activity that handles VIEW intents for one scheme. The DEFAULT category is
	 * needed because implicit startActivity intents only match filters that carry it.
	 */
	private void addViewer(String scheme) {
		ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void googlePlayOpensStoreAppElseWebPageElseToast() throws Exception {
		// With checkActivities on, an intent that no activity resolves fails as it would on a
		// device, instead of simply being recorded.
		shadowOf(app).checkActivities(true);
		new Market205471().runIntent(app);
		assertNull(opened());
		assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());

		addViewer("http");
		new Market205471().runIntent(app);
		assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=com.melridex.terbaru", opened());

		// The http viewer is still registered, so this step shows that the market link wins when
		// both schemes resolve.
		addViewer("market");
		new Market205471().runIntent(app);
		assertEquals("android.intent.action.VIEW market://details?id=com.melridex.terbaru", opened());
	}

	@Test
	public void amazonDeviceOpensAmazonStore() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		new Market205471().runIntent(app);
		assertEquals("android.intent.action.VIEW amzn://apps/com.melridex.terbaru", opened());
	}

	@Test
	public void subLinkRulesForAmazonIdAndCustomStore() {
		assertEquals("com.melridex.terbaru", MarketHelper.getAmazonAppId("details?id=com.melridex.terbaru&hl=en"));
		// A sub-link without a details id gives an empty id, not null.
		assertEquals("", MarketHelper.getAmazonAppId("dev?id=1234"));
		// The surrounding spaces in the argument must be trimmed from the returned link.
		assertEquals("https://store.example.com/app/123",
				MarketHelper.getCustomStoreLink(app, " https://store.example.com/app/123 "));
		assertFalse(MarketHelper.isCustomStore("details?id=com.melridex.terbaru"));
		assertFalse(MarketHelper.isCustomStore("developer?id=Melridex:Apps"));
	}
}
