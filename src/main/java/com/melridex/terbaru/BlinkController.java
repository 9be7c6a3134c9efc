/*
 * Repeats a caller's Runnable on the main thread at 500 ms steps with a self-posting loop. start
 * posts the first step, and each step posts the next while running is set. stop clears the flag
 * and drops the pending post, so start after stop begins a fresh interval.
 */
package com.melridex.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every 500 ms, from start() until stop(). Used from the
 * main thread.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * The first tick comes one interval later. Does nothing while already running.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	/**
	 * No tick runs after this until the next start().
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
