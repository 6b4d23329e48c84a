/*
 * Queries the package manager for the app's own launcher activities, builds each with the intent a
 * launcher would send, and prints the visible text of its window under the entry's label. A
 * recursive helper gathers that text, and each screen must contain the activity's title.
 */
package com.telbetix.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: opens each tool through its launcher entry in the manifest and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void eachToolOpensFromItsLauncherEntry() throws Exception {
		// setPackage keeps other installed apps out of the query.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// Three tools are declared as launcher entries; the count follows the manifest.
		assertEquals(3, entries.size());
		for (ResolveInfo entry : entries) {
			Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName,
					entry.activityInfo.name);
			// The class named in the manifest is loaded by name; asSubclass rejects one that is
			// not an Activity.
			Activity activity = Robolectric.buildActivity(
					Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
					.setup().get();
			String screen = shown(activity.getWindow().getDecorView());
			System.out.println("== " + entry.loadLabel(activity.getPackageManager()) + " ==" + screen);
			// The screen text is the failure message, so a failing run shows what was on screen.
			assertTrue(screen, screen.contains(activity.getTitle()));
		}
	}

	private static String shown(View view) {
		String text = "";
		// isShown is false when the view or any ancestor is hidden, so hidden text adds nothing;
		// buttons count, being TextViews.
		if (view.isShown() && view instanceof TextView) {
			text = "\n" + ((TextView) view).getText();
		}
		// Depth-first over children in order, each text on its own line.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += shown(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
