/*
 * Checks the splash screen's launch path. With a network it opens registration after about two
 * seconds; with no active network it shows a dialog and opens nothing.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sap.felizdecathlon.main.Splashscreen;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTestBase {
	@Test
	public void splashOpensRegistrationAfterTwoSeconds() {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// At 1900 ms nothing has started yet, and peek leaves the queue unchanged. After 200 ms
		// more, 2100 ms in total, registration must have been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(FelizRegisterActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheSplashWarnsAndStays() {
		// A null active network means no connection, which the splash must report in its alert
		// dialog instead of moving on.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals("No Network Connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
