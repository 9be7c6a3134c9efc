/*
 * Every screen goes through one fixed setup order. onCreate calls the layout hook, may adopt the
 * toolbar, then decides on Up. onPostCreate reads the toolbar's colours and hands them to
 * onToolbarSwatchReady. Subclasses steer this only by overriding the hooks (setContentView(),
 * isToolbarEnabled, isParentReachable, getParentClassNamesArray). With the default hooks a screen
 * has no layout, no toolbar and no Up. ActivityHelper answers separately, from the parent class
 * names, whether Up has any declared activity to lead to.
 */
package com.melridex.terbaru;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through the no-argument setContentView()
 * hook, makes the layout's R.id.toolbar the action bar when isToolbarEnabled(), and shows Up when
 * isParentReachable(). Up closes the screen. Once the screen's own onCreate has run,
 * onToolbarSwatchReady hears the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class ActivityHelper {
		public ActivityHelper() {
		}

		/**
		 * True when one of the classes named by the activity's getParentClassNamesArray() is
		 * another activity of this app, known to the package manager. The style names the screen's
		 * look ("material" for the toolbar screens); the answer does not depend on it.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
				if (classNames != null) {
					for (String className : classNames) {
						// A name equal to the activity's own class is skipped, so a screen never
						// counts itself as its parent; null entries are skipped too.
						if ((className != null) && !className.equals(activity.getClass().getName())) {
							try {
								// Only the lookup's success matters: a class that is not a
								// declared activity throws NameNotFoundException, so the first
								// name that resolves ends the loop with true.
								activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
								return true;
							}
							catch (PackageManager.NameNotFoundException e) {
								// Not an activity of this app: try the next name.
							}
						}
					}
				}
			}
			// Reached for an activity that is not an AndromoActivity, for a null or empty array,
			// or when no name resolves; for example {own class name, null} gives false.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById: without a layout there is no R.id.toolbar, the lookup
		// below finds null, and the theme's action bar is kept.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				// Only after this does getSupportActionBar return the toolbar; a layout without
				// R.id.toolbar keeps whatever action bar the theme gives, which may be none.
				setSupportActionBar(toolbar);
			}
		}
		// May be null when the theme has no action bar and no toolbar was set; then Up is never
		// shown, whatever isParentReachable says.
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The toolbar's colours are handed over here, after the screen's onCreate, so the views the
	 * screen colours exist: the background when it is a plain colour, and the theme's primary text
	 * colour the toolbar writes its title in. Each is -1 when unknown, both when there is no
	 * toolbar.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int backgroundColor = -1;
		int textColor = -1;
		// The toolbar is looked up again rather than kept from onCreate; with isToolbarEnabled
		// false both colours stay -1 even if the layout contains a toolbar.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				// Gradients, images and any other kind of drawable leave the background at -1.
				backgroundColor = knownColor(((ColorDrawable) background).getColor());
			}
			// Resolved from the toolbar's own context, which may carry a theme of its own; a
			// result of 0 is treated as no answer and keeps -1.
			int color = ThemeUtils.resolveColorAttr(toolbar.getContext(), android.R.attr.textColorPrimary);
			if (color != 0) {
				textColor = knownColor(color);
			}
		}
		onToolbarSwatchReady(backgroundColor, textColor);
	}

	/**
	 * Opaque white is the int -1, the "unknown" mark, so a known white is passed as the white next
	 * to it (0xFFFEFEFE); any other colour as it is.
	 */
	private static int knownColor(int color) {
		// Example: opaque white 0xFFFFFFFF is -1 as an int and is passed as 0xFFFEFEFE; opaque
		// black 0xFF000000 passes unchanged.
		return (color == -1) ? 0xFFFEFEFE : color;
	}

	/**
	 * Sets the screen's title, shown by the toolbar when there is one.
	 */
	protected void setToolbarTitle(int titleId) {
		// setTitle keeps getTitle, which getActivityTitleForAnalytics reads, in step; the action
		// bar, when present, is given the same title directly.
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/**
	 * Called by a screen's onCreateOptionsMenu(Menu) once its items are in. The menu is shown
	 * (true) unless hideWhenEmpty is set and no item of it is visible.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideWhenEmpty) {
		// Example: hideWhenEmpty true with every item hidden returns false, so no menu shows; with
		// hideWhenEmpty false the result of super stands.
		return super.onCreateOptionsMenu(menu) && !(hideWhenEmpty && !menu.hasVisibleItems());
	}

	/**
	 * Up (android.R.id.home) closes the screen, returning to the one below it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing, rather than starting a parent, means Up returns to whichever screen
			// opened this one, not necessarily a class named in getParentClassNamesArray.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lays the screen out, normally with setContentView(layout id). Called first in onCreate; the
	 * default sets no layout.
	 */
	protected void setContentView() {
	}

	/**
	 * Whether the layout's R.id.toolbar becomes the action bar.
	 */
	protected boolean isToolbarEnabled() {
		return false;
	}

	/**
	 * Whether the toolbar shows Up.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * The class names of the screens this one may go Up to; read by ActivityHelper.isReachable.
	 */
	public String[] getParentClassNamesArray() {
		// Empty by default, so isReachable gives false for any screen that does not override this.
		return new String[0];
	}

	/**
	 * The toolbar's background and text colours, -1 for one that is unknown.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * The screen's name in analytics events.
	 */
	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}

	/**
	 * The kind of screen in analytics events.
	 */
	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Whether the screen shows one item's details rather than a list. This class does not depend
	 * on it.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether the screen colours its window itself. This class leaves the window colours to the
	 * theme either way.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
