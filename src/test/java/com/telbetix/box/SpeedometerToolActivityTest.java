/*
 * Drives SpeedometerToolActivity with fixes pushed through Robolectric's location manager shadow,
 * while ServiceHost runs the LocationService the activity starts so its broadcasts reach the
 * screen. Each test opens the screen with GPS on or off, feeds fixes, then reads the value text,
 * the needle's animation target or the activity it started. Expected readings are the service's
 * arithmetic traced on the same numbers.
 */
package com.telbetix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbetix.box.core.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerToolActivityTest {
	private final ServiceHost<LocationService> host = new ServiceHost<>(LocationService.class);
	private ShadowLocationManager gps;
	private SpeedometerToolActivity activity;

	@Before
	public void install() {
		// A target of 22 grants the location permission at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The shadow lets tests switch the provider and deliver fixes to every registered
		// listener.
		gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
	}

	private void open(boolean gpsOn) {
		// Set before the activity is built, since the GPS-off dialog is already there right after
		// setup.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		activity = Robolectric.buildActivity(SpeedometerToolActivity.class).setup().get();
		// Creates the service the activity started, so it is listening before the first fix.
		host.pass(0);
	}

	private void fix(double latitude, long time, float speed, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setTime(time);
		location.setSpeed(speed);
		location.setAltitude(altitude);
		gps.simulateLocation(location);
		// The service's broadcast is only queued; idling the main looper lets the activity receive
		// it and update the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String reading() {
		return ((TextView) activity.findViewById(R.id.value)).getText().toString();
	}

	private float needle() {
		// Reads by reflection the end angle of the animation currently set on the needle view.
		return ReflectionHelpers.getField(activity.findViewById(R.id.internal).getAnimation(), "mToDegrees");
	}

	@Test
	public void fixShowsSpeedAndTurnsTheNeedle() {
		open(true);
		// 10 m/s times 3.6 is 36 km/h, and on the starting skin the needle angle equals the km/h
		// value.
		fix(0, 0, 10, 0);
		assertEquals("36 km/h", reading());
		assertEquals(36f, needle(), 0.01f);
	}

	@Test
	public void eachPopupChoiceShowsItsReadingAfterTheNextFix() {
		open(true);
		// First fix: 5 m/s at 100 m, time 0, which becomes the service's start time.
		fix(0, 0, 5, 100);
		// 0.01 degrees of latitude at the equator is 1105.74 m, covered in 36 s.
		fix(0.01, 36000, 10, 120.5);
		int[] choices = { R.id.action_mispeed, R.id.action_avg_kmspeed, R.id.action_avg_mispeed,
				R.id.action_max_kmspeed, R.id.action_max_mispeed, R.id.action_kmdistance, R.id.action_maltitude };
		// Traced: current 5 m/s is 18 km/h, times 0.62 is 11.16 mi/h; 1105.74 m over 0.01 h
		// averages 110.57 km/h or 68.56 mi/h; the maximum 10 m/s is 36 km/h or 22.32 mi/h;
		// distance rounds to 1.11 km; altitude is the last fix's 120.5 m.
		String[] readings = { "11.16 mi/h", "110.57 km/h", "68.56 mi/h", "36 km/h", "22.32 mi/h", "1.11 km",
				"120.5 m" };
		for (int i = 0; i < choices.length; i++) {
			// Tapping the value opens the popup menu of readings.
			activity.findViewById(R.id.value).performClick();
			ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(choices[i], 0);
			// The same place and time again, slower: only the current speed changes.
			fix(0.01, 36000, 5, 120.5);
			// The repeat adds 0 m and keeps the 0.01 h span, so averages, maximum and distance
			// match the trace; the choice appears on the fix that follows it.
			assertEquals(readings[i], reading());
		}
	}

	@Test
	public void eachSkinShowsItsDialAndScalesTheNeedle() {
		open(true);
		int[] dials = { R.drawable.speedometer_skin, R.drawable.speedometer_moto_skin,
				R.drawable.speedometer_byc_skin, R.drawable.speedometer_man_skin };
		float[] angles = { 90, 120, 216, 240 };
		Spinner skins = activity.findViewById(R.id.sp_category);
		// Runs from the last skin down because the spinner starts at 0: selecting the item already
		// selected fires no listener, so 0 must come last to be a change.
		for (int skin = 3; skin >= 0; skin--) {
			skins.setSelection(skin);
			// The selection callback is posted, not called at once.
			shadowOf(Looper.getMainLooper()).idle();
			ImageView dial = activity.findViewById(R.id.framework);
			assertEquals(dials[skin], shadowOf(dial.getDrawable()).getCreatedFromResId());
			// A skin change puts the needle back at 0 before any fix.
			assertEquals(0f, needle(), 0.01f);
			// 25 m/s is 90 km/h; each skin maps it to its own angle, from 90 to 240 degrees.
			fix(0, 0, 25, 0);
			assertEquals(angles[skin], needle(), 0.01f);
		}
	}

	@Test
	public void gpsOffAsksToOpenTheLocationSettings() {
		open(false);
		// The positive button of the dialog shown at setup must open the system location settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void backStopsTheServiceAndUpLeaves() {
		open(true);
		assertNotNull(host.running);
		// Back must ask to stop the service; the next pass destroys it, and its onDestroy removes
		// the GPS listener.
		activity.onBackPressed();
		host.pass(0);
		assertNull(host.running);
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertTrue(activity.isFinishing());

		// A fresh activity, this time left through the up button.
		open(true);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
