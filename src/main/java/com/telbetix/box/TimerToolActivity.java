/*
 * Runs a countdown timer screen whose ticking is done by TimerService, while this activity holds
 * the display, chart and start/stop state. Times are held in tenths of a second: resetTimerData
 * turns the chosen hours, minutes and seconds into a total, and startStopTimer passes the
 * remaining total to the service as an Intent extra. The service's "RefreshTimerData" broadcasts
 * carry the new remaining total to DataUpdateReceiver, which calls setSwitcherValues to redraw the
 * digits and the pie chart. The receiver is registered only between onResume and onPause, so ticks
 * arriving while the screen is paused are not shown. At zero the service is stopped and the
 * default notification sound is played.
 */
package com.telbetix.box;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telbetix.box.core.TimerData;
import com.telbetix.box.core.TimerService;
import com.telbetix.box.utils.AdsHelper;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

/**
 * Each exit path (back, home, switching to the stopwatch) stops the service before finish, so no
 * countdown keeps running after the screen closes.
 */
public class TimerToolActivity extends Activity implements View.OnClickListener {
    private TextView txtReset, txtStartStop;
    private PieChart pg;
    private TextView switcherHour, switcherMinute, switcherSecond, switcherMiliSecond;
    private TimerData countDownTimerData;
    private DataUpdateReceiver dataUpdateReceiver;
    private Intent timerServiceIntent;
    private AdsHelper mAdHelper;

    /**
     * True from a reset until the next start; while it is true, setSwitcherValues leaves the
     * display alone, so a tick that arrives after a reset does not overwrite the freshly reset
     * digits.
     */
    private boolean resetFlag = false;
    /**
     * 0 while stopped, 1 while the service is counting; startStopTimer uses it to choose between
     * starting and stopping.
     */
    private int startStopFlag = 0;
    /**
     * totalTime is the current remaining time, totalTimeReset the value sent to the service on the
     * next start, and totalTimeInitial the full length used for the elapsed chart slice; all are
     * in tenths of a second.
     */
    private long totalTime = 0, totalTimeReset = 0, totalTimeInitial = 0;
    /**
     * Tenths digit shown on screen, counted down by one on each received tick rather than taken
     * from totalTime.
     */
    private int miliSecValue = 0;
    private long secondValue = 0, minuteValue = 0, hourValue = 0;
    private long preSecondValue = 0, preMinuteValue = 0, preHourValue = 0;
    /**
     * Both slices are created once and reused: each redraw clears the chart and adds them again
     * with new values.
     */
    private PieModel currentTimeSlice, restTimesSlice;
    private int fontSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        txtReset = findViewById(R.id.txtReset);
        txtReset.setOnClickListener(this);
        txtStartStop = findViewById(R.id.txtStartStop);
        txtStartStop.setOnClickListener(this);

        txtReset.setTextSize(fontSize);
        txtStartStop.setTextSize(fontSize);

        switcherHour = findViewById(R.id.switcherHour);
        switcherMinute = findViewById(R.id.switcherMinute);
        switcherSecond = findViewById(R.id.switcherSecond);
        switcherMiliSecond = findViewById(R.id.switcherMiliSecond);

        // The same Intent is used for every start and stop, so the extras put on it in
        // startStopTimer stay on it for later calls.
        timerServiceIntent = new Intent(this, TimerService.class);

        pg = findViewById(R.id.timerChart);
        // Create pie slices for the chart
        currentTimeSlice = new PieModel("", totalTime, Color.parseColor("#01626b"));
        restTimesSlice = new PieModel("", 0, Color.parseColor("#CC0000"));

        pg.setDrawValueInPie(false);
        pg.setUsePieRotation(false);
        pg.startAnimation();

        mAdHelper = new AdsHelper(this);
        mAdHelper.initializeAds(AdsHelper.AdType.Banner, findViewById(R.id.adView), R.string.banner_ads_id, R.string.interstitial_ads_id);

        // Starts from a default TimerData so the fields and chart are filled before any button is
        // pressed.
        resetTimerData(new TimerData());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtReset:
                resetTimerData(new TimerData());
                break;
            case R.id.txtStartStop:
                startStopTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Stops any running countdown and loads the given hours, minutes and seconds, which TimerData
     * holds as strings and which are parsed with Integer.parseInt, so non-numeric text throws
     * here.
     */
    private void resetTimerData(TimerData newTimerData)
    {
        stopService(timerServiceIntent);
        totalTime = 0;
        miliSecValue = 0;
        startStopFlag = 0;
        resetFlag = true;

        preSecondValue = 0;
        preMinuteValue = 0;
        preHourValue = 0;

        txtStartStop.setText(getString(R.string.Start));

        countDownTimerData = newTimerData;

        switcherHour.setText(countDownTimerData.countDownHour);
        switcherMinute.setText(countDownTimerData.countDownMinute);
        switcherSecond.setText(countDownTimerData.countDownSeconds);

        switcherMiliSecond.setText("0");

        // Calculate total time in tenths of a second
        totalTime = Integer.parseInt(countDownTimerData.countDownHour) * 3600;
        totalTime += (Integer.parseInt(countDownTimerData.countDownMinute) * 60);
        totalTime += Integer.parseInt(countDownTimerData.countDownSeconds);
        // For example 0 h, 10 min, 0 s gives 0 + 600 + 0 = 600 seconds, times 10 = 6000 tenths.
        totalTime = totalTime * 10;

        // All three totals start equal, so the elapsed slice below is 0 and the chart shows one
        // full slice.
        totalTimeReset = totalTime;
        totalTimeInitial = totalTime;

        preHourValue = Integer.parseInt(countDownTimerData.countDownHour) * 3600;
        preMinuteValue = Integer.parseInt(countDownTimerData.countDownMinute) * 60;
        preSecondValue = Integer.parseInt(countDownTimerData.countDownSeconds);

        // Refresh chart
        pg.clearChart();
        currentTimeSlice.setValue(totalTime);
        restTimesSlice.setValue(totalTimeInitial - totalTimeReset);
        pg.addPieSlice(currentTimeSlice);
        pg.addPieSlice(restTimesSlice);
        pg.update();
    }

    /**
     * Start sends the remaining time to the service; stop keeps that remaining time so the next
     * start resumes from it instead of the full length.
     */
    private void startStopTimer()
    {
        if(startStopFlag == 0)
        {
            // A zero-length timer cannot be started, and the button text is left unchanged.
            if(totalTime>0)
            {
                resetFlag = false;
                startStopFlag = 1;
                txtStartStop.setText(getString(R.string.Stop));

                // The service receives tenths of a second, for example 6000 for ten minutes.
                timerServiceIntent.putExtra("TotalTime", totalTimeReset);
                timerServiceIntent.putExtra("TimerFlag", true);
                startService(timerServiceIntent);
            }
        }
        else
        {
            startStopFlag = 0;
            txtStartStop.setText(getString(R.string.Start));
            // Saves the last value received from the service so a later start resumes at that
            // point.
            totalTimeReset = totalTime;
            stopService(timerServiceIntent);
        }
    }

    /**
     * Shows a dialog with hour (0 to 9), minute and second pickers; OK loads the chosen time
     * through resetTimerData, which also stops any running countdown, and the negative button only
     * closes the dialog.
     */
    @SuppressLint("InflateParams")
    public void newTimer(View v) {
        final View timePicker = this.getLayoutInflater().inflate(R.layout.timer_picker_new,
                null);

        final NumberPicker hour = timePicker.findViewById(R.id.hour);
        final NumberPicker min = timePicker.findViewById(R.id.min);
        final NumberPicker sec = timePicker.findViewById(R.id.sec);

        hour.setMaxValue(9);
        min.setMaxValue(59);
        sec.setMaxValue(59);

        hour.setMinValue(0);
        min.setMinValue(0);
        sec.setMinValue(0);

        // Set after the ranges, which would otherwise clamp them; the picker opens at 0:10:00.
        hour.setValue(0);
        min.setValue(10);
        sec.setValue(0);

        new AlertDialog.Builder(this)
                .setView(timePicker)
                .setTitle(R.string.title_activity_timer_tool)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetTimerData(new TimerData(hour.getValue(), min.getValue(), sec.getValue()));
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
    }

    @Override
    public void onBackPressed() {
        // The service is stopped before the activity closes so the countdown does not go on in the
        // background.
        stopService(timerServiceIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timer_tool, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            stopService(timerServiceIntent);
            finish();
        }
        // The stopwatch screen is opened first, then this countdown is stopped and the activity
        // closed.
        if(item.getItemId() == R.id.stopwatch_tool) {
            startActivity(new Intent(this, StopWatchToolActivity.class));
            stopService(timerServiceIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for each tick received from the service; it splits totalTime into hours, minutes and
     * seconds and updates a text view only when its value has changed.
     */
    private void setSwitcherValues()
    {
        if(!resetFlag)
        {
            // Cycles 9, 8, ... 0, 9 once per tick, starting from 0 after a reset, so the first
            // tick shows 9.
            miliSecValue = miliSecValue - 1;
            if(miliSecValue == -1)
                miliSecValue = 9;

            // For example totalTime 37450 tenths is 3745 s, which gives 1 h, (3745 % 3600) / 60 =
            // 2 min and 3745 % 60 = 25 s.
            secondValue = totalTime / 10;
            hourValue = secondValue/3600;
            minuteValue = (secondValue % 3600) / 60;
            secondValue = secondValue % 60;

            switcherMiliSecond.setText(String.valueOf(miliSecValue));

            if(secondValue != preSecondValue)
            {

                preSecondValue = secondValue;

                if(secondValue < 10)
                    switcherSecond.setText("0"+String.valueOf(secondValue));
                else
                    switcherSecond.setText(String.valueOf(secondValue));
            }
            if(preMinuteValue != minuteValue)
            {
                preMinuteValue = minuteValue;

                if(minuteValue < 10)
                    switcherMinute.setText("0"+String.valueOf(minuteValue));
                else
                    switcherMinute.setText(String.valueOf(minuteValue));
            }
            if(preHourValue != hourValue)
            {
                preHourValue = hourValue;

                switcherHour.setText(String.valueOf(hourValue));
            }

            // Refresh chart
            pg.clearChart();
            currentTimeSlice.setValue(totalTime);
            restTimesSlice.setValue(totalTimeInitial - totalTime);
            pg.addPieSlice(currentTimeSlice);
            pg.addPieSlice(restTimesSlice);
            pg.update();

            // Reaching zero stops the service, resets the button to Start and plays the default
            // notification sound; any exception from the ringtone is only logged.
            if(totalTime == 0)
            {
                stopService(timerServiceIntent);
                try {
                    startStopFlag = 0;
                    txtStartStop.setText(getString(R.string.Start));
                    Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alarmTone);
                    r.play();
                } catch (Exception e) {
                    Log.i("Error Playing Music", e.toString());
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        //Register BroadcastReceiver
        //to receive event from our service
        if(dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        // Must match the action of the service's broadcasts; registering again after a pause
        // reuses the same receiver object.
        IntentFilter intentFilter = new IntentFilter("RefreshTimerData");
        registerReceiver(dataUpdateReceiver, intentFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        //Unregister BroadcastReceiver when
        //Activity is going into the background
        if (dataUpdateReceiver != null) unregisterReceiver(dataUpdateReceiver);
    }
    /**
     * Runs on the main thread for each broadcast and stores the received remaining time before
     * redrawing.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //This is where we will receive all message from our services
            if (intent.getAction().equals("RefreshTimerData")){
                try {
                    // A broadcast without "TotalTime" yields 0, which setSwitcherValues treats as
                    // the end of the countdown when no reset is pending.
                    totalTime = intent.getLongExtra("TotalTime", 0);

                    setSwitcherValues();
                }catch (Exception e){
                    Log.e("Receiver Exception:- ", e.toString());
                }
            }
        }
    }
}
