/*
 * Receives MetadataTask's reports for one Audio237279 track. The downloaded result goes with the
 * track to Audio237279.showTrackInfo, and a failed stream response is recorded on the owner.
 */
package com.melridex.terbaru;

final class Audio237279_StreamStatusCallback implements MetadataTask.LoadCallback {
	final Audio237279 owner;
	
	final AudioItem track;

	Audio237279_StreamStatusCallback(Audio237279 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(DownloadResult res) {
		// Owner and track are passed along unchanged; res is not inspected here.
		Audio237279.showTrackInfo(owner, track, res);
	}

	@Override
	public final void onResponse(String url, int status) {
		// Statuses MetadataTask.NO_CONNECTION and BAD_ANSWER store the stream url that
		// MetadataTask reports in lastBadHtml, so isNewHtml skips that stream next time; any other
		// status leaves it unchanged.
		switch (status) {
			case MetadataTask.NO_CONNECTION:
			case MetadataTask.BAD_ANSWER:
				owner.lastBadHtml = url;
				break;
		}
	}
}
