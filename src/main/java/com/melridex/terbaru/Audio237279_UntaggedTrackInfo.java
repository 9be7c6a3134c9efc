/*
 * Runnable that opens the owner's track-info dialog for one track without looking up any tags.
 */
package com.melridex.terbaru;

final class Audio237279_UntaggedTrackInfo implements Runnable {
	final Audio237279 owner;
	
	final AudioItem track;

	Audio237279_UntaggedTrackInfo(Audio237279 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the track's title and description; every metadata field is left
		// empty.
		owner.removeDialog(3);
		// Unlike the tags callback, pending info is cleared before the fields are set rather than
		// after; every field is assigned in this method either way.
		Audio237279.resetTrackInfo(owner);
		Audio237279.clearPendingTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Audio237279.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
