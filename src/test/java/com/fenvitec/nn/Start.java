/*
 * Starts the activity the app declares as its launcher and prints the text of every visible
 * TextView on its first screen, depth-first.
 */
package com.fenvitec.nn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, its host here, and prints what its first screen shows:
 * mvn test -Dtest=Start. Not a test; mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher intent for the app's own package, as declared in its manifest.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		System.out.println(main.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
	}

	private void print(View view) {
		// isShown needs the view and all its ancestors to be visible. Buttons are TextViews, so
		// their labels print as well.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Children are visited in order and depth-first, so the output follows the layout top to
		// bottom.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
