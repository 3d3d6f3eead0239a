/*
 * Runs tick on the main looper through a Runnable that reposts itself every INTERVAL_MILLIS, with
 * the first run one interval after start(). The running flag keeps repeated start() calls to a
 * single loop, and stop() clears the flag and removes the pending post.
 */
package com.mivorio.dev702818.app766183;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
final class BlinkHelper {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
