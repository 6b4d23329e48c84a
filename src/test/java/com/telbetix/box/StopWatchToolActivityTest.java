/*
 * Drives StopWatchToolActivity on a paused clock: each click is followed by a chosen stretch of
 * time, during which ServiceHost runs the TimerService the activity started and its 10 ms ticks
 * update the switchers. Expected digits are the hundredths count traced through that time and
 * shown as hours, minutes, seconds and tenths. Laps are read from the list adapter, and recreate
 * checks the state kept across a configuration change.
 */
package com.telbetix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.telbetix.box.core.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopWatchToolActivityTest {
	private final ServiceHost<TimerService> host = new ServiceHost<>(TimerService.class);
	private ActivityController<StopWatchToolActivity> controller;
	private StopWatchToolActivity activity;

	@Before
	public void open() {
		// Robolectric moves the clock on by a frame whenever the screen changes; the service's
		// ticks are to follow the time that the test lets pass.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// The controller is kept so a test can recreate the activity.
		controller = Robolectric.buildActivity(StopWatchToolActivity.class).setup();
		activity = controller.get();
		// Handles anything started during setup, so later passes see only what the test caused.
		host.pass(0);
	}

	/**
	 * Runs the click, then the service start or stop it caused, then lets the time pass.
	 */
	private void click(int id, long thenMillis) {
		activity.findViewById(id).performClick();
		host.pass(thenMillis);
	}

	private String shown() {
		String digits = "";
		for (int id : new int[] { R.id.switcherHour, R.id.switcherMinute, R.id.switcherSecond,
				R.id.switcherMiliSecond }) {
			// Robolectric's ViewAnimator keeps its own displayed index, so every setText lands in
			// the switcher's second child.
			TextSwitcher switcher = activity.findViewById(id);
			digits += " " + ((TextView) switcher.getChildAt(1)).getText();
		}
		return digits.trim();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String lap(int row) {
		// Each adapter item is a CountDownData, whose toString is the row text.
		return ((ListView) activity.findViewById(R.id.listLastCounters)).getAdapter().getItem(row).toString();
	}

	@Test
	public void startCountsUpAndStopHoldsTheTime() {
		// 1230 ms at one tick per 10 ms is 123 hundredths: 1 s and 2 tenths.
		click(R.id.txtStartStop, 1230);
		assertEquals("00 00 01 2", shown());
		assertEquals("Lap", text(R.id.txtReset));
		// Stopping destroys the service, so the 1000 ms that follow change nothing.
		click(R.id.txtStartStop, 1000);
		assertEquals("00 00 01 2", shown());
		assertNull(host.running);
		// Starting again resumes from the held 123, and 80 more ticks reach 203: 2 s and 0 tenths.
		click(R.id.txtStartStop, 800);
		assertEquals("00 00 02 0", shown());
	}

	@Test
	public void lapsListNewestFirstAndResetClearsAll() {
		// Laps at 2.15 s and, 1000 ms later, at 3.15 s, so the second lap lasts 1.00 s.
		click(R.id.txtStartStop, 2150);
		click(R.id.txtReset, 1000);
		click(R.id.txtReset, 0);
		assertEquals("2    0:00:01.00    0:00:03.15", lap(0));
		assertEquals("1    0:00:02.15    0:00:02.15", lap(1));

		// Stop, then Reset while stopped clears the digits and the list.
		click(R.id.txtStartStop, 0);
		click(R.id.txtReset, 0);
		assertEquals("00 00 00 0", shown());
		assertEquals(0, ((ListView) activity.findViewById(R.id.listLastCounters)).getCount());
		// After the reset the count starts from 0 again and lap numbers from 1.
		click(R.id.txtStartStop, 100);
		assertEquals("00 00 00 1", shown());
		click(R.id.txtReset, 0);
		assertEquals("1    0:00:00.10    0:00:00.10", lap(0));
	}

	@Test
	public void recreatedWatchShowsItsSavedState() {
		// 61230 ms is 6123 hundredths: 1 min, 1 s and 2 tenths, held by the stop that follows.
		click(R.id.txtStartStop, 61230);
		click(R.id.txtStartStop, 0);
		activity = controller.recreate().get();
		assertEquals("00 01 01 2", shown());
		assertEquals("Start", text(R.id.txtStartStop));

		// A running watch keeps its Stop and Lap labels across recreation.
		click(R.id.txtStartStop, 0);
		activity = controller.recreate().get();
		assertEquals("Lap", text(R.id.txtReset));
		assertEquals("Stop", text(R.id.txtStartStop));
	}

	@Test
	public void menuOpensTheTimerAndBackLeaves() {
		click(R.id.txtStartStop, 0);
		// Choosing the timer from the menu must start it, finish this screen and stop the service.
		shadowOf(activity).clickMenuItem(R.id.timer_tool);
		host.pass(0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimerToolActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(host.running);

		// The setup method ran once for this test, so the second case builds its own activity.
		open();
		click(R.id.txtStartStop, 0);
		assertNotNull(host.running);
		activity.onBackPressed();
		host.pass(0);
		assertTrue(activity.isFinishing());
		assertNull(host.running);
	}
}
