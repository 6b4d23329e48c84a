/*
 * Drives TimerToolActivity: the picker dialog loads a duration, and ServiceHost runs the
 * TimerService in timer mode so its 100 ms ticks count tenths down while the test lets time pass.
 * shown reads the four digit views and pie the two chart slices. Each 1000 ms of running removes
 * 10 tenths, which is how the expected values are traced.
 */
package com.telbetix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telbetix.box.core.TimerService;

import org.eazegraph.lib.charts.PieChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerToolActivityTest {
	private final ServiceHost<TimerService> host = new ServiceHost<>(TimerService.class);
	private TimerToolActivity activity;

	@Before
	public void open() {
		// Robolectric moves the clock on by a frame whenever the screen changes; the service's
		// ticks are to follow the time that the test lets pass.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		activity = Robolectric.buildActivity(TimerToolActivity.class).setup().get();
		host.pass(0);
	}

	private void click(int id, long thenMillis) {
		activity.findViewById(id).performClick();
		host.pass(thenMillis);
	}

	private String shown() {
		String digits = "";
		for (int id : new int[] { R.id.switcherHour, R.id.switcherMinute, R.id.switcherSecond,
				R.id.switcherMiliSecond }) {
			// Here the digit views are read straight as TextViews, without the second-child step
			// the stopwatch test needs.
			digits += " " + ((TextView) activity.findViewById(id)).getText();
		}
		return digits.trim();
	}

	/** Opens the picker, which must start at 0:10:00, sets it and closes it with the given button. */
	private void pick(int minute, int second, int button) {
		activity.findViewById(R.id.newTimer).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		NumberPicker min = dialog.findViewById(R.id.min);
		NumberPicker sec = dialog.findViewById(R.id.sec);
		// Every opening starts from 0:10:00, so neither a confirmed nor a cancelled pick carries
		// into the next dialog.
		assertEquals(0, ((NumberPicker) dialog.findViewById(R.id.hour)).getValue());
		assertEquals(10, min.getValue());
		assertEquals(0, sec.getValue());
		min.setValue(minute);
		sec.setValue(second);
		dialog.getButton(button).performClick();
		// Runs anything the button started.
		host.pass(0);
	}

	private String pie() {
		PieChart chart = activity.findViewById(R.id.timerChart);
		// Slice 0 is time left and slice 1 time gone, both in tenths of a second.
		return (int) chart.getData().get(0).getValue() + " left, " + (int) chart.getData().get(1).getValue()
				+ " gone";
	}

	@Test
	public void pickedTimeIsLoadedAndCancelKeepsIt() {
		// 1 min 5 s shows as hours 0, minutes 01, seconds 05, tenths 0.
		pick(1, 5, DialogInterface.BUTTON_POSITIVE);
		assertEquals("0 01 05 0", shown());
		// Cancel keeps the loaded 1:05.
		pick(2, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0 01 05 0", shown());
	}

	@Test
	public void startCountsDownStopAndStartResume() {
		pick(0, 5, DialogInterface.BUTTON_POSITIVE);
		// 5 s is 50 tenths; 1000 ms of 100 ms ticks leaves 40, with 10 gone.
		click(R.id.txtStartStop, 1000);
		assertEquals("0 00 04 0", shown());
		assertEquals("40 left, 10 gone", pie());
		// Stopping destroys the service, so the next 1000 ms leave the count at 40.
		click(R.id.txtStartStop, 1000);
		assertNull(host.running);
		assertEquals("Start", ((TextView) activity.findViewById(R.id.txtStartStop)).getText());
		// Resuming from 40, 500 ms removes 5 more: 3.5 s, 35 left and 15 gone.
		click(R.id.txtStartStop, 500);
		assertEquals("0 00 03 5", shown());
		assertEquals("35 left, 15 gone", pie());
	}

	@Test
	public void atZeroTheServiceStopsTheTonePlaysAndStartDoesNothing() {
		// Android's part: the device has a notification sound and its ringer is not silent.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The media info gives the default notification sound a 1000 ms length so a player can
		// prepare it; the create listener keeps every player the activity makes, so the tone can
		// be checked.
		List<MediaPlayer> tones = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(player));
		pick(0, 1, DialogInterface.BUTTON_POSITIVE);
		// 1 s is 10 tenths, so 1000 ms of ticks reaches the broadcast of 0 and the service stops
		// posting.
		click(R.id.txtStartStop, 1000);
		// The stop is asked for while the clock runs inside the previous pass, and ServiceHost
		// handles stops only when a pass begins, so this pass destroys the service.
		host.pass(0);
		assertTrue(tones.get(0).isPlaying());
		assertEquals("0 00 00 0", shown());
		assertNull(host.running);
		assertEquals("Start", ((TextView) activity.findViewById(R.id.txtStartStop)).getText());

		// At zero, Start starts no service and keeps its label.
		click(R.id.txtStartStop, 100);
		assertNull(host.running);
		assertEquals("Start", ((TextView) activity.findViewById(R.id.txtStartStop)).getText());
	}

	@Test
	public void resetLoadsTheEmptyTimer() {
		pick(1, 5, DialogInterface.BUTTON_POSITIVE);
		// 1:05 is 650 tenths; 300 ms of ticks leaves 647 before the reset.
		click(R.id.txtStartStop, 300);
		// Reset stops the service and loads 0:00:00, leaving both slices at 0.
		click(R.id.txtReset, 300);
		assertNull(host.running);
		assertEquals("0 00 00 0", shown());
		assertEquals("0 left, 0 gone", pie());
	}

	@Test
	public void menuOpensTheStopwatchAndBackLeaves() {
		pick(0, 5, DialogInterface.BUTTON_POSITIVE);
		// No time passes, so the service is still running when the menu is used.
		click(R.id.txtStartStop, 0);
		shadowOf(activity).clickMenuItem(R.id.stopwatch_tool);
		host.pass(0);
		assertEquals(StopWatchToolActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(host.running);

		// The setup method ran once for this test, so the second case opens a new activity itself.
		open();
		pick(0, 5, DialogInterface.BUTTON_POSITIVE);
		click(R.id.txtStartStop, 0);
		activity.onBackPressed();
		host.pass(0);
		assertTrue(activity.isFinishing());
		assertNull(host.running);
	}
}
