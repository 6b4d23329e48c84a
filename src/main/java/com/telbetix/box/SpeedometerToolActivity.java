/*
 * Shows a live speedometer. The activity starts LocationService and listens for "RefreshData"
 * broadcasts carrying altitude, speed, average, maximum speed and distance. DataUpdateReceiver
 * converts these into fields and calls setValues, which writes one chosen reading into the value
 * text and rotates the needle image. The spinner picks a dial skin and resets the needle, and the
 * popup menu on the value text picks which reading is shown. The receiver is registered in
 * onResume and unregistered in onPause, so updates reach the screen only while it is in the
 * foreground.
 */
package com.telbetix.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetix.box.core.LocationService;
import com.telbetix.box.utils.AdsHelper;
import com.telbetix.box.utils.AdsHelper.AdType;
import com.telbetix.box.utils.AdsHelper.AdViewLifeCycleState;

import java.text.DecimalFormat;

public class SpeedometerToolActivity extends Activity {

	private AdsHelper mAdHelper;
	private Spinner categories;
	private ImageView internal, framework;
	private TextView value;
	private PopupMenu measureUnitMenu;
	private ArrayAdapter<String> categoriesAdapter;
	/**
	 * Holds a menu item id from speedometer_unit; any id setValues does not match falls back to
	 * showing km/h speed.
	 */
	private int selectedDisplayValue = R.id.action_kmspeed;
	private boolean gps_enabled = false;
	private LocationManager locManager;
	/**
	 * Angle in degrees the needle was last animated to, used as the start of the next rotation so
	 * the needle moves from where it is drawn.
	 */
	private float currentDegree = 0.0f;
	/**
	 * Set from the broadcast speed in m/s times 3.6; the miles value is this times 0.62.
	 */
	private float speed_km = 0.0f;
	private float speed_miles = 0.0f;
	private double altitudeMeter = 0;
	private float avg_km = 0.0f;
	private float avg_miles = 0.0f;
	/**
	 * Kept rounded to two decimals by the receiver before display.
	 */
	private double totalDistance = 0;
	private float maxSpeed_km = 0.0f;
	private float maxSpeed_miles = 0.0f;

	private DataUpdateReceiver dataUpdateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speedometer);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mAdHelper = new AdsHelper(this);
		mAdHelper.initializeAds(AdType.Banner, findViewById(R.id.adView), R.string.banner_ads_id,
				R.string.interstitial_ads_id);

		categoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(R.array.speed_cats));

		internal = findViewById(R.id.internal);
		framework = findViewById(R.id.framework);
		value = findViewById(R.id.value);

		measureUnitMenu = new PopupMenu(this, value);
		measureUnitMenu.inflate(R.menu.speedometer_unit);
		measureUnitMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				selectedDisplayValue = item.getItemId();
				return true;
			}
		});

		this.value.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				measureUnitMenu.show();
			}
		});

		this.categories = findViewById(R.id.sp_category);
		this.categories.setAdapter(this.categoriesAdapter);
		this.categories.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position,
					long itemId) {

				// Swings the needle from its current angle back to zero, because each skin uses a
				// different scale and the old angle would be wrong on the new dial.
				final RotateAnimation rotateAnimation = new RotateAnimation(currentDegree, 0,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(300);
				rotateAnimation.setFillAfter(true);
				internal.startAnimation(rotateAnimation);

				// Resetting here makes the next setValues animate from zero, matching what the
				// animation just drew.
				currentDegree = 0;

				// Spinner positions 1 to 3 match the type cases in getIndicatorAngle, so skin and
				// needle scale stay paired.
				switch (position) {
				case 1:
					framework.setImageResource(R.drawable.speedometer_moto_skin);
					break;
				case 2:
					framework.setImageResource(R.drawable.speedometer_byc_skin);
					break;
				case 3:
					framework.setImageResource(R.drawable.speedometer_man_skin);
					break;
				default:
					framework.setImageResource(R.drawable.speedometer_skin);
					break;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				framework.setImageResource(R.drawable.speedometer_skin);
			}
		});

		// The service is started on each create and stopped in onBackPressed.
		Intent intent = new Intent(this, LocationService.class);
		startService(intent);

		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// If the provider check throws, gps_enabled stays false and the dialog below is still
		// shown.
		try {
			gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			Log.e("GPS Provider Exception", ex.toString());
		}

		if (!gps_enabled) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention!");
			builder.setMessage("Sorry, location is not determined. Please enable location providers");

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button opens the system location settings; Cancel just
					// dismisses the dialog.
					if (which == AlertDialog.BUTTON_POSITIVE) {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}
			});
			builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.create().show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mAdHelper.setAdViewLifeCycleState(AdViewLifeCycleState.Resume);

		// One receiver instance is reused across resume cycles; each registration here is paired
		// with the unregister in onPause.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter("RefreshData");
		registerReceiver(dataUpdateReceiver, intentFilter);

	}

	@Override
	protected void onPause() {

		mAdHelper.setAdViewLifeCycleState(AdViewLifeCycleState.Pause);

		super.onPause();

		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		// Stops location tracking before closing, so the service does not keep running after the
		// screen is left this way.
		stopService(new Intent(this, LocationService.class));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {

		mAdHelper.setAdViewLifeCycleState(AdViewLifeCycleState.Destroy);

		super.onDestroy();
	}

	/**
	 * Maps a km/h speed to a needle angle on a 240 degree sweep, dividing by the dial's full-scale
	 * speed; for type 2, 50 km/h gives 50 * 240 / 100 = 120 degrees.
	 */
	private float getIndicatorAngle(int type, float speed) {
		float angle = speed * 240;

		switch (type) {
		case 1:
			angle = angle / 180;
			break;
		case 2:
			angle = angle / 100;
			break;
		case 3:
			angle = angle / 50;
			break;
		default:
			// default skin: one degree per km/h
			angle = speed;
			break;
		}

		return angle;
	}

	private void setValues() {

		// The needle always follows km/h speed, whichever reading the text shows.
		float angle = getIndicatorAngle(this.categories.getSelectedItemPosition(), this.speed_km);

		// Shows up to two decimals and drops trailing zeros, so 60.0 prints as "60".
		DecimalFormat df = new DecimalFormat("#.##");

		switch (selectedDisplayValue) {
		default:
			this.value.setText(String.valueOf(df.format(Math.abs(this.speed_km))) + " km/h");
			break;

		case R.id.action_mispeed:
			this.value.setText(String.valueOf(df.format(Math.abs(this.speed_miles))) + " mi/h");
			break;

		case R.id.action_avg_kmspeed:
			this.value.setText(String.valueOf(df.format(Math.abs(this.avg_km))) + " km/h");
			break;

		case R.id.action_avg_mispeed:
			this.value.setText(String.valueOf(df.format(Math.abs(this.avg_miles))) + " mi/h");
			break;

		case R.id.action_max_kmspeed:
			this.value.setText(String.valueOf(df.format(Math.abs(this.maxSpeed_km))) + " km/h");
			break;

		case R.id.action_max_mispeed:
			this.value.setText(String.valueOf(df.format(Math.abs(this.maxSpeed_miles))) + " mi/h");
			break;

		case R.id.action_kmdistance:
			this.value.setText(String.valueOf(df.format(Math.abs(this.totalDistance))) + " km");
			break;

		case R.id.action_maltitude:
			this.value.setText(String.valueOf(df.format(Math.abs(this.altitudeMeter))) + " m");
			break;

		}

		// A negative angle leaves the needle where it is; larger angles are clamped to 240 so it
		// never passes the end of the dial, e.g. 300 km/h on the default skin stops at 240.
		if (angle >= 0) {

			if (angle >= 240)
				angle = 240;

			final RotateAnimation rotateAnimation = new RotateAnimation(this.currentDegree, angle,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(300);
			rotateAnimation.setFillAfter(true);
			internal.startAnimation(rotateAnimation);

			// Stored only after animating, so currentDegree always matches the drawn needle.
			this.currentDegree = angle;
		}

	}

	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("RefreshData")) {

				try {

					altitudeMeter = intent.getDoubleExtra("ALTITUDE", 0);

					// Speed arrives in m/s: 5 m/s becomes 18 km/h and about 11.16 mi/h.
					float speedMeterPerSecond = intent.getFloatExtra("SPEED", 0);
					speed_km = (float) (speedMeterPerSecond * 3.6);
					speed_miles = (float) (speed_km * 0.62);

					// Averages are read as already in km/h and mi/h, unlike speed and max speed,
					// which are converted here.
					avg_km = intent.getFloatExtra("AVERAGE_KM", 0);
					avg_miles = intent.getFloatExtra("AVERAGE_MPH", 0);

					maxSpeed_km = intent.getFloatExtra("MAXSPEED", 0);
					// Max speed is converted from m/s the same way as current speed.
					maxSpeed_km = (float) (maxSpeed_km * 3.6);
					maxSpeed_miles = (float) (maxSpeed_km * 0.62);

					totalDistance = intent.getDoubleExtra("DISTANCE_KM", 0);

					// Rounds to two decimals, e.g. 3.14159 becomes 3.14.
					totalDistance = Math.round(totalDistance * 100.0) / 100.0;

					setValues();

				} catch (Exception e) {
					// Fields assigned before the failure keep their new values, but the display is
					// not refreshed.
					Log.e("Receiver Exception:- ", e.toString());
				}
			}
		}
	}
}
