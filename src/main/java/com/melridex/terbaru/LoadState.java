package com.melridex.terbaru;

/**
 * Whether a player service has its sound loaded, that is, holds the audio focus it asked for
 * through AudioService.markLoaded. A stop, or another app taking the audio for good, sets it back
 * to NotLoaded, so the next sound asks again.
 */
public enum LoadState {
	NotLoaded,
	Loaded
}
