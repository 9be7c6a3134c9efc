package com.melridex.terbaru;

final class Audio237268$16 implements MetadataTask.LoadCallback {
	final Audio237268 owner;
	
	final AudioItem track;

	Audio237268$16(Audio237268 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(DownloadResult res) {
		Audio237268.showTrackInfo(owner, track, res);
	}

	@Override
	public final void onResponse(String html, int status) {
		// Statuses -3 and -1 (MetadataTask.NO_CONNECTION, BAD_ANSWER) store the stream url that
		// MetadataTask reports in lastBadHtml, so isNewHtml skips that stream next time; any other
		// status leaves it unchanged.
		switch (status) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
