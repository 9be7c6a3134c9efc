/*
 * Runnable that ends the owner's wait for track info with a failure message and leaves the owner's
 * track-info fields untouched.
 */
package com.melridex.terbaru;

import android.widget.Toast;

final class Audio237279_TrackInfoError implements Runnable {
	final Audio237279 owner;

	Audio237279_TrackInfoError(Audio237279 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
