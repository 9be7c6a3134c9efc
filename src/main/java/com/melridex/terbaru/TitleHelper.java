/*
 * Picks a screen title. getDefaultTitleId finds the activity's own manifest label, and
 * getDefaultTitle turns that id, or -1 for none, into text.
 */
package com.melridex.terbaru;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's default title, used when there is nothing better to share.
 */
public final class TitleHelper {
	private TitleHelper() {
	}

	/**
	 * The string id of the activity's own label (android:label of its manifest entry), or -1 when
	 * context is no activity or its entry has no label of its own.
	 */
	public static int getDefaultTitleId(Context context) {
		if (context instanceof Activity) {
			try {
				int labelId = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
				// labelRes 0 means the entry has no label of its own, so -1 is returned and
				// getDefaultTitle falls back to the application's label.
				if (labelId != 0) {
					return labelId;
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest: no label.
			}
		}
		return -1;
	}

	/**
	 * The string titleId names, or the app's name when titleId is -1.
	 */
	public static String getDefaultTitle(Context context, int titleId) {
		if (titleId != -1) {
			return context.getString(titleId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
