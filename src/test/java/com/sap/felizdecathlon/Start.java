/*
 * Walks the app's screens as a phone with a ready SIM in India meets them. It starts the backend
 * stub, opens the manifest's launcher activity and, for each activity, waits for it to start
 * another. It then prints the visible text and follows that intent, until an activity starts none.
 */
package com.sap.felizdecathlon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backendstub.BackendStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone with a ready SIM in India starts it: the manifest's launcher activity,
 * then each activity the app opens, printing what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		BackendStub.ensureStarted("stubs/backend/catalogue.json");
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = context.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso("in");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Allows at most 40 rounds per screen, each a 50 ms real sleep plus 100 ms of looper
			// clock. That is up to about 2 s of wall time and 4 s of looper time; the real sleep
			// gives threads off the main looper time to answer.
			for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			System.out.println("== " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
			// getNextStartedActivity gives null when nothing was started, which ends the walk.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void print(View view) {
		// An invisible view returns early, together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty TextView prints its hint instead.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
