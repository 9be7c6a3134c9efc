/*
 * Turns the tags read for one track into the owner's track-info dialog. The owner's trackInfo
 * fields are filled from the track and the TrackMetadata, and then dialog 2 is opened.
 */
package com.melridex.terbaru;

final class Audio237268_TrackTagsCallback implements TrackInfoCallback {
	final Audio237268 owner;
	
	final AudioItem track;

	Audio237268_TrackTagsCallback(Audio237268 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		// Dialog 3 is replaced by dialog 2 once the metadata result arrives.
		owner.removeDialog(3);
		// Called before any field is assigned, so the values set below are the ones that stand.
		Audio237268.resetTrackInfo(owner);
		owner.trackInfoTitle = track.title;
		// A null result still opens dialog 2, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Set empty on both branches; this path never fills the shoutcast field.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// Called only after every field is set, so it sees this track's values.
		Audio237268.updateTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio237268.clearPendingTrackInfo(owner);
		owner.showDialog(2);
	}
}
