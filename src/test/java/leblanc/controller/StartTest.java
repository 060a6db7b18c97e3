/*
 * Drives the app's start path under Robolectric. The splash screen starts MainActivity after a
 * delay and finishes itself. MainActivity is then built from that same Intent and must show
 * version 1.0.1, show no permissions Snackbar and show the demo button. Its installation button
 * must start InstallationActivity.
 */
package leblanc.controller;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import leblanc.Maestrio.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMainWhoseInstallationButtonOpensInstallation() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The looper clock only moves when the test moves it, so the splash's delayed start is
		// pinned between 1900 and 2100 ms: nothing has started at 1900, and MainActivity has
		// started by 2100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("1.0.1", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
		// Runs the tasks onCreate posted, so a Snackbar that would show is already in the view
		// tree when it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("permissions Snackbar though nothing was refused", shows(main.getWindow().getDecorView(), "This app need some permissions to use, please enable it"));
		Button installation = main.findViewById(R.id.button_inst);
		assertTrue(main.findViewById(R.id.button_dem).isShown());
		installation.performClick();
		assertEquals(InstallationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Searches the view tree depth first for a TextView whose text equals the string exactly, and
	 * returns false when none matches.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
