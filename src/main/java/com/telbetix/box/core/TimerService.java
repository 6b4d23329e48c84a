/*
 * Runs one repeating tick on a main-thread handler: each run steps totalTime, broadcasts it and
 * posts itself again, so the delay sets the unit. onStartCommand replaces both fields from the
 * intent and restarts the chain, which lets a caller resume from any value; onDestroy cancels the
 * pending tick.
 */
package com.telbetix.box.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * The clock of both tools. With TimerFlag false (stopwatch) it counts TotalTime up in hundredths
 * of a second and broadcasts RefreshCountDownData; with TimerFlag true (timer) it counts down in
 * tenths and broadcasts RefreshTimerData until it has sent 0. Every step is broadcast.
 */
public class TimerService extends Service {

	/**
	 * Created with the service on the main thread, so ticks and onStartCommand never run at once.
	 */
	private final Handler handler = new Handler();
	private long totalTime;
	private boolean timerFlag;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			totalTime += timerFlag ? -1 : 1;
			Intent refresh = new Intent(timerFlag ? "RefreshTimerData" : "RefreshCountDownData");
			refresh.putExtra("TotalTime", totalTime);
			sendBroadcast(refresh);
			// In timer mode the chain ends after a broadcast has carried 0 or less; the stopwatch
			// chain never ends on its own.
			if (!timerFlag || totalTime > 0) {
				handler.postDelayed(this, timerFlag ? 100 : 10);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels any pending tick first, so a second start does not run two chains at double
		// speed.
		handler.removeCallbacks(tick);
		totalTime = intent.getLongExtra("TotalTime", 0);
		timerFlag = intent.getBooleanExtra("TimerFlag", false);
		handler.postDelayed(tick, timerFlag ? 100 : 10);
		// Not sticky, so the system does not restart the service with a null intent, which
		// getLongExtra above would dereference.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
