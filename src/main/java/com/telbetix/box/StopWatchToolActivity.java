/*
 * Runs a stopwatch screen whose counting is done by TimerService. Starting the watch passes the
 * current total to the service. While the screen is resumed, a receiver takes each
 * "RefreshCountDownData" broadcast's TotalTime, in hundredths of a second, and splits it into
 * hour, minute, second and tenth digits on four TextSwitchers. The left button resets when stopped
 * and records a lap when running; laps are prepended to a list shown through a freshly built
 * ArrayAdapter. onPause saves the run state to shared preferences and onCreate reads it back,
 * while leaving by back, home or the timer menu item stops the service.
 */
package com.telbetix.box;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.telbetix.box.core.CountDownData;
import com.telbetix.box.core.TimerService;
import com.telbetix.box.utils.AdsHelper;

import java.util.ArrayList;

/**
 * StopWatchToolActivity is main activity class for Stop Watch Tool for Box
 */
public class StopWatchToolActivity extends Activity implements View.OnClickListener {

	/**
	 * 0 means stopped and 1 means running; it decides whether the left button resets or records a
	 * lap, and whether the right button starts or stops the service.
	 */
	private int startStopFlag = 0;
	/**
	 * Static, so the lap count outlives a recreated activity in the same process, though it is not
	 * written to preferences; reset brings it back to 0.
	 */
	private static int lapNo = 0;
	/**
	 * Total time in hundredths at the last recorded lap, subtracted from totalTime to get the next
	 * lap's length.
	 */
	private long lastLapTime = 0;
	private ListView listLastCounters;
	private TextView txtReset;
	private TextView txtStartStop;
	private ArrayAdapter<CountDownData> countDataAdapter;
	private Intent timerServiceIntent;
	/**
	 * Elapsed time in hundredths of a second, as last received from the service or restored from
	 * preferences.
	 */
	private long totalTime = 0;
	/**
	 * The tenths digit on screen, kept as a counter stepped once per tenth rather than computed
	 * from totalTime.
	 */
	private int miliSecValue = 0;
	private long secondValue = 0;
	private long minuteValue = 0;
	private long hourValue = 0;
	/**
	 * Last drawn second, minute and hour; a switcher only gets new text when its value differs, so
	 * its slide animation plays only on a change.
	 */
	private long preSecondValue = 0;
	private long preMinuteValue = 0;
	private long preHourValue = 0;
	private TextSwitcher switcherMiliSecond;
	private TextSwitcher switcherSecond;
	private TextSwitcher switcherMinute;
	private TextSwitcher switcherHour;
	private DataUpdateReceiver dataUpdateReceiver;
	private ArrayList<CountDownData> countDownDatas;
	private CountDownData countDownData;
	/**
	 * Text size for every switcher TextView; single-argument setTextSize takes scaled pixels.
	 */
	private int fontSwitcher = 40;
	private SharedPreferences preferences;
	private AdsHelper mAdHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stopwatch);
		mAdHelper = new AdsHelper(this);
		mAdHelper.initializeAds(AdsHelper.AdType.Banner, findViewById(R.id.adView),
				R.string.banner_ads_id, R.string.interstitial_ads_id);

		// load preferences file and define key-value pair
		preferences = getSharedPreferences("StopWatch_Timer_Preference",
				Context.MODE_PRIVATE);
		// keep screen on always
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (countDownDatas == null) {
			countDownDatas = new ArrayList<CountDownData>();
		}
		// Get a generic reference to the ListView from our layout
		listLastCounters = findViewById(R.id.listLastCounters);

		// Create a layout controller to wrap the list view
		AnimationSet set = new AnimationSet(true);
		// Each list row slides from one full row height above its place down into it over 200 ms,
		// and the 0.4 delay staggers rows by 40 percent of that duration.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.4f);
		listLastCounters.setLayoutAnimation(controller);

		txtReset = findViewById(R.id.txtReset);
		txtReset.setOnClickListener(this);
		txtStartStop = findViewById(R.id.txtStartStop);
		txtStartStop.setOnClickListener(this);

		// Get a reference to TextSwitcher(for displaying animation for Counter
		// data updates)
		switcherHour = findViewById(R.id.switcherHour);
		// A TextSwitcher builds two views from its factory and swaps between them on each setText;
		// all four factories make the same large, centred text in the roboto_light typeface at
		// fontSwitcher size.
		switcherHour.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(StopWatchToolActivity.this);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				t.setTextAppearance(StopWatchToolActivity.this,
						android.R.style.TextAppearance_Large);
				Typeface tfBox = Typeface.create(getResources().getString(
						R.string.roboto_light), Typeface.NORMAL);
				t.setTypeface(tfBox);
				t.setTextSize(fontSwitcher);
				return t;
			}
		});
		switcherHour.setText("00");

		switcherMinute = findViewById(R.id.switcherMinute);
		switcherMinute.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(StopWatchToolActivity.this);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				t.setTextAppearance(StopWatchToolActivity.this,
						android.R.style.TextAppearance_Large);
				Typeface tfBox = Typeface.create(getResources().getString(
						R.string.roboto_light), Typeface.NORMAL);
				t.setTypeface(tfBox);
				t.setTextSize(fontSwitcher);
				return t;
			}
		});
		switcherMinute.setText("00");

		switcherSecond = findViewById(R.id.switcherSecond);
		switcherSecond.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(StopWatchToolActivity.this);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				t.setTextAppearance(StopWatchToolActivity.this,
						android.R.style.TextAppearance_Large);
				Typeface tfBox = Typeface.create(getResources().getString(
						R.string.roboto_light), Typeface.NORMAL);
				t.setTypeface(tfBox);
				t.setTextSize(fontSwitcher);
				return t;
			}
		});
		switcherSecond.setText("00");

		switcherMiliSecond = findViewById(R.id.switcherMiliSecond);
		switcherMiliSecond.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(StopWatchToolActivity.this);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				t.setTextAppearance(StopWatchToolActivity.this,
						android.R.style.TextAppearance_Large);
				Typeface tfBox = Typeface.create(getResources().getString(
						R.string.roboto_light), Typeface.NORMAL);
				t.setTypeface(tfBox);
				t.setTextSize(fontSwitcher);
				return t;
			}
		});
		// The tenths switcher shows a single digit and, unlike the other three, gets no in or out
		// animation below, so it changes in place.
		switcherMiliSecond.setText("0");

		// Declare the animations and initialize them
		Animation in = AnimationUtils.loadAnimation(this,
				R.anim.stopwatch_slide_in_bottom);
		Animation out = AnimationUtils.loadAnimation(this,
				R.anim.stopwatch_slide_out_bottom);

		// set the animation type of textSwitcher
		switcherHour.setInAnimation(in);
		switcherHour.setOutAnimation(out);

		switcherMinute.setInAnimation(in);
		switcherMinute.setOutAnimation(out);

		switcherSecond.setInAnimation(in);
		switcherSecond.setOutAnimation(out);

		// Create an object of timerServiceIntent in order to start stop watch
		// timer service
		timerServiceIntent = new Intent(this, TimerService.class);

		// restore saved values from the preference file if the app was killed
		// by the system
		if (preferences.getInt("TimerFlag", 0) == 2) {
			// TimerFlag 2 is written only by an onPause that was not finishing, so this branch
			// restores a screen that was left and then recreated.
			startStopFlag = preferences.getInt("StartStopFlag", 0);
			lastLapTime = preferences.getLong("LastLapTime", 0);

			// When stopped, no broadcast will come, so the saved total and tenths digit are drawn
			// now; when running, the display waits for the service's next broadcast to supply
			// totalTime.
			if (startStopFlag == 0) {
				totalTime = preferences.getLong("TotalTime", 0);
				miliSecValue = preferences.getInt("MiliSecValue", -1);
				// setInitialSwitcherValues steps miliSecValue up by one, so it is lowered first to
				// redisplay the saved digit: a saved 7 becomes 6 and then 7 again, and a saved 0
				// becomes -1 and then 0.
				miliSecValue = miliSecValue - 1;
				setInitialSwitcherValues();
				txtReset.setText(getString(R.string.Reset));
				txtStartStop.setText(getString(R.string.Start));
			} else {
				txtReset.setText(getString(R.string.Lap));
				txtStartStop.setText(getString(R.string.Stop));
			}
			if (countDownDatas == null) {
				countDownDatas = new ArrayList<CountDownData>();
			}
			// Laps are not stored in preferences, so the list drawn here is the empty one just
			// created in onCreate.
			redrawLayout();
		}

		// Set the array adapter as the ListView's adapter.
		countDataAdapter = new ArrayAdapter<CountDownData>(this,
				android.R.layout.simple_list_item_1, countDownDatas);
		listLastCounters.setAdapter(countDataAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdHelper.setAdViewLifeCycleState(AdsHelper.AdViewLifeCycleState.Resume);
		// Register receiver with intent
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter(
				"RefreshCountDownData");
		registerReceiver(dataUpdateReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		mAdHelper.setAdViewLifeCycleState(AdsHelper.AdViewLifeCycleState.Pause);
		super.onPause();
		// Saved for onCreate to restore when the activity comes back; TimerFlag 2 only while it
		// is not finishing, so a fresh start begins at zero.
		preferences.edit().putInt("TimerFlag", isFinishing() ? 0 : 2)
				.putInt("StartStopFlag", startStopFlag).putLong("LastLapTime", lastLapTime)
				.putLong("TotalTime", totalTime).putInt("MiliSecValue", miliSecValue).apply();
		// Unregister receiver with intent
		if (dataUpdateReceiver != null) {
			unregisterReceiver(dataUpdateReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		mAdHelper.setAdViewLifeCycleState(AdsHelper.AdViewLifeCycleState.Destroy);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtReset:
			// The left button doubles as Reset while stopped and Lap while running, matching the
			// labels set in startStopCounter.
			if (startStopFlag == 0) {
				resetCounterData();
			} else {
				saveLapInfo();
			}
			break;
		case R.id.txtStartStop:
			startStopCounter();
			break;
		default:
			break;
		}
	}

	/**
	 * Save lap Information into the lap list to show in the UI
	 */
	private void saveLapInfo() {
		// Lap length is the time since the previous lap's end, and lastLapTime then moves to the
		// current total so the next lap starts here.
		lapNo = lapNo + 1;
		long miliSecond = totalTime % 100;
		long lapTimeValue = totalTime - lastLapTime;
		lastLapTime = totalTime;

		countDownData = new CountDownData();
		countDownData.lapNo = lapNo;

		// Both breakdowns drop the hundredths to whole seconds before splitting: for totalTime
		// 12345 and lastLapTime 6000 the lap is 6345, giving 0 h 1 m 3 s 45, and the lap end is 0
		// h 2 m 3 s 45.
		long tempLapTime = lapTimeValue / 100;
		countDownData.lapHour = tempLapTime / 3600;
		countDownData.lapMinute = (tempLapTime % 3600) / 60;
		countDownData.lapSecond = tempLapTime % 60;
		countDownData.lapMiliSecond = lapTimeValue % 100;
		countDownData.lapTime = lapTimeValue;

		tempLapTime = lastLapTime / 100;
		countDownData.lapEndHour = tempLapTime / 3600;
		countDownData.lapEndMinute = (tempLapTime % 3600) / 60;
		countDownData.lapEndSecond = tempLapTime % 60;
		countDownData.lapEndMiliSecond = miliSecond;
		countDownData.lapEndTime = totalTime;

		// Inserting at index 0 keeps the newest lap at the top of the list.
		countDownDatas.add(0, countDownData);
		redrawLayout();

	}

	/**
	 * Reset counter by reseting all values
	 */
	private void resetCounterData() {
		totalTime = 0;
		lastLapTime = 0;
		lapNo = 0;
		startStopFlag = 0;
		countDownDatas.clear();
		// The cleared list gets a new adapter, the same way redrawLayout refreshes it.
		countDataAdapter = new ArrayAdapter<CountDownData>(this,
				android.R.layout.simple_list_item_1, countDownDatas);
		listLastCounters.setAdapter(countDataAdapter);
		countDataAdapter.notifyDataSetChanged();
		txtStartStop.setText(getString(R.string.Start));
		// Stopping is issued even when the watch is already stopped, so reset also ends a count
		// left running.
		stopService(timerServiceIntent);

		switcherHour.setText("00");
		switcherMinute.setText("00");
		switcherSecond.setText("00");
		switcherMiliSecond.setText("0");

		// Brought back in line with the "00" and "0" now shown, so the next nonzero value is drawn
		// and the tenths digit counts from 0 again.
		miliSecValue = 0;
		preSecondValue = 0;
		preMinuteValue = 0;
		preHourValue = 0;
	}

	/**
	 * Method is use to notify data change to the ListView
	 */
	private void redrawLayout() {
		// A fresh adapter is built on every call instead of notifying the old one, which lets
		// onCreate call this before countDataAdapter is first assigned.
		countDataAdapter = new ArrayAdapter<CountDownData>(this,
				android.R.layout.simple_list_item_1, countDownDatas);
		listLastCounters.setAdapter(countDataAdapter);
		countDataAdapter.notifyDataSetChanged();
	}

	/**
	 * Depending on flag start/stop counter
	 */
	private void startStopCounter() {
		if (startStopFlag == 0) {
			startStopFlag = 1;
			txtReset.setText(getString(R.string.Lap));
			txtStartStop.setText(getString(R.string.Stop));
			// The service gets the current total, so starting again after a stop continues from it
			// rather than from zero.
			timerServiceIntent.putExtra("TotalTime", totalTime);
			timerServiceIntent.putExtra("TimerFlag", false);
			startService(timerServiceIntent);
		} else {
			startStopFlag = 0;
			txtReset.setText(getString(R.string.Reset));
			txtStartStop.setText(getString(R.string.Start));
			stopService(timerServiceIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stopwatch_tool, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Stopping the service before finishing ends the count; the following onPause then
			// stores TimerFlag 0 because the activity is finishing.
			stopService(timerServiceIntent);
			finish();
		}
		if (item.getItemId() == R.id.timer_tool) {
			// The timer screen is opened and this stopwatch's service stopped before this activity
			// finishes.
			Intent timerToolActivity = new Intent(this, TimerToolActivity.class);
			startActivity(timerToolActivity);
			stopService(timerServiceIntent);
			finish();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back is handled the same way as home: the service is stopped, so no count keeps running
		// after leaving.
		stopService(timerServiceIntent);
		finish();
	}

	class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RefreshCountDownData")) {
				try {
					// Each broadcast replaces totalTime outright, falling back to 0 when the extra
					// is missing, and exceptions from redrawing are only printed.
					totalTime = intent.getLongExtra("TotalTime", 0);
					setSwitcherValues();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * Method is use to update counter on screen by dividing values into hour,
	 * minute, second and mili second object
	 */
	private void setSwitcherValues() {

		// Runs only when totalTime is a multiple of 10 hundredths; each such tick advances the
		// tenths digit by one, wrapping from 9 to 0. For example, 376540 hundredths is 3765
		// seconds, giving 1 h, 2 m and 45 s.
		if (totalTime % 10 == 0) {
			miliSecValue++;
			if (miliSecValue == 10) {
				miliSecValue = 0;
			}
			secondValue = totalTime / 100;
			hourValue = secondValue / 3600;
			minuteValue = (secondValue % 3600) / 60;
			secondValue = secondValue % 60;

			switcherMiliSecond.setText(String.valueOf(miliSecValue));
			if (secondValue != preSecondValue) {
				preSecondValue = secondValue;
				// Seconds and minutes below 10 get a leading zero to keep two digits, matching the
				// initial "00".
				if (secondValue < 10) {
					switcherSecond.setText("0" + String.valueOf(secondValue));
				} else {
					switcherSecond.setText(String.valueOf(secondValue));
				}
			}
			if (preMinuteValue != minuteValue) {
				preMinuteValue = minuteValue;
				if (minuteValue < 10) {
					switcherMinute.setText("0" + String.valueOf(minuteValue));
				} else {
					switcherMinute.setText(String.valueOf(minuteValue));
				}
			}
			if (preHourValue != hourValue) {
				preHourValue = hourValue;
				// Hours are not zero-padded, so one hour shows as "1" after the initial "00".
				switcherHour.setText(String.valueOf(hourValue));
			}

		}
	}

	/**
	 * Method is use to set value on start when the app was killed by the OS
	 */
	private void setInitialSwitcherValues() {
		// The same breakdown as setSwitcherValues but without the multiple-of-10 check, called
		// once on restore so a stopped time appears without waiting for a broadcast. Previous
		// values start at 0 here, so a field that is still zero keeps its "00".
		miliSecValue++;
		if (miliSecValue == 10) {
			miliSecValue = 0;
		}
		secondValue = totalTime / 100;
		hourValue = secondValue / 3600;
		minuteValue = (secondValue % 3600) / 60;
		secondValue = secondValue % 60;

		switcherMiliSecond.setText(String.valueOf(miliSecValue));
		if (secondValue != preSecondValue) {
			preSecondValue = secondValue;
			if (secondValue < 10) {
				switcherSecond.setText("0" + String.valueOf(secondValue));
			} else {
				switcherSecond.setText(String.valueOf(secondValue));
			}
		}
		if (preMinuteValue != minuteValue) {
			preMinuteValue = minuteValue;
			if (minuteValue < 10) {
				switcherMinute.setText("0" + String.valueOf(minuteValue));
			} else {
				switcherMinute.setText(String.valueOf(minuteValue));
			}
		}
		if (preHourValue != hourValue) {
			preHourValue = hourValue;
			switcherHour.setText(String.valueOf(hourValue));
		}
	}
}
