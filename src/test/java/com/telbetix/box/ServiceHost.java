/*
 * Robolectric only records startService and stopService calls; this helper turns the latest of
 * each into a real lifecycle through a ServiceController and then advances the main looper clock.
 * running is the live service, null when none, and tests read it to tell whether the app stopped
 * its service.
 */
package com.telbetix.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Plays Android's part for a test: runs the service that the app started and destroys it when the
 * app stops it.
 */
class ServiceHost<T extends Service> {
	private final Class<T> type;
	ServiceController<T> running;

	ServiceHost(Class<T> type) {
		this.type = type;
	}

	/** Carries out the app's last stopService or startService, then lets the given time pass. */
	void pass(long millis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stops are handled before starts, so a stop followed by a start in one step leaves the
		// new service running; a stop with nothing running is just consumed.
		if (app.getNextStoppedService() != null && running != null) {
			running.destroy();
			running = null;
		}
		Intent started = app.getNextStartedService();
		if (started != null) {
			// One recorded start is taken per call, created and started with flags 0 and startId
			// 1.
			running = Robolectric.buildService(type, started).create().startCommand(0, 1);
		}
		// Advancing the paused clock runs every handler post that falls due, such as TimerService
		// ticks, in time order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
