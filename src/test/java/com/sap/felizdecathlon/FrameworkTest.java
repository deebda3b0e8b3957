/*
 * Exercises the app's shared framework pieces under Robolectric, one area per test: crash
 * reporting, broadcast receiving in services and activities, custom fonts and text controls, the
 * soft keyboard, alarm and date helpers, phone-number and SIM helpers, the dummy account helper,
 * card fragments and the adaptive step threshold. Each test drives the real classes on the main
 * looper. Delayed work runs at a known point because time is advanced explicitly with idle or
 * idleFor. The static heard list is shared by both listening classes, so the broadcast test clears
 * it before each check.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.activities.FelizActivity;
import com.sap.feliz.framework.auth.DummyAuthenticationHelper;
import com.sap.feliz.framework.controls.CustomTextSize;
import com.sap.feliz.framework.controls.CustomTypefaceButton;
import com.sap.feliz.framework.device.DeviceUtils;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.pedometer.WindowAdaptiveMinMaxThreshold;
import com.sap.feliz.framework.services.FelizService;
import com.sap.feliz.framework.utils.AndroidUtils;
import com.sap.felizdecathlon.fragments.DecathlonFragmentFactory;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class FrameworkTest extends AppTestBase {
	/**
	 * Static so that the instances Robolectric creates of the nested service and activity can
	 * append to it. It outlives each test, which is why the broadcast test clears it first.
	 */
	static final List<String> heard = new ArrayList<>();

	/**
	 * Subscribes to one local and one global action and records each arrival as "service " plus
	 * the action, so the test can tell service deliveries from activity ones.
	 */
	public static class ListeningService extends FelizService {
		@Override
		protected IntentFilter filterIntents() {
			return new IntentFilter("test.local");
		}

		@Override
		protected IntentFilter filterGlobalIntents() {
			return new IntentFilter("test.global");
		}

		@Override
		protected void onReceiveIntent(Context context, Intent intent) {
			heard.add("service " + intent.getAction());
		}

		@Override
		protected void onReceiveGlobalIntent(Context context, Intent intent) {
			heard.add("service " + intent.getAction());
		}
	}

	/**
	 * Mirrors ListeningService with an "activity " prefix; the broadcast test expects its
	 * receivers to stop hearing once the activity is paused.
	 */
	public static class ListeningActivity extends FelizActivity {
		@Override
		protected IntentFilter filterIntents() {
			return new IntentFilter("test.local");
		}

		@Override
		protected IntentFilter filterGlobalIntents() {
			return new IntentFilter("test.global");
		}

		@Override
		protected void onReceiveIntent(Context context, Intent intent) {
			heard.add("activity " + intent.getAction());
		}

		@Override
		protected void onReceiveGlobalIntent(Context context, Intent intent) {
			heard.add("activity " + intent.getAction());
		}
	}

	/**
	 * Sends one local and one global broadcast, then idles the main looper so the queued
	 * deliveries reach the receivers before the caller inspects heard.
	 */
	private void broadcastBoth() {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("test.local"));
		app.sendBroadcast(new Intent("test.global"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void crashReportingStartsWithTheApplicationAndKeepsASilentReport() throws Exception {
		// ACRA keeps the first application of the JVM; forget it, so the test's own application starts it
		for (String name : new String[] { "mApplication", "errorReporterSingleton" }) {
			Field f = ACRA.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Running onCreate again after clearing both static fields makes the application set up
		// the reporter anew for this test.
		app.onCreate();
		// Thread-safe list, because the sender adds to it off the test thread while the test
		// thread reads it.
		final List<CrashReportData> stored = new CopyOnWriteArrayList<>();
		ACRA.getErrorReporter().addReportSender(stored::add); // sees each report the send worker reads back
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("lost step count"));
		// Silent exceptions are reported asynchronously, so the test waits until the sender has
		// received the report.
		await(() -> !stored.isEmpty());
		assertTrue(stored.get(0).getProperty(ReportField.STACK_TRACE).contains("lost step count"));
	}

	@Test
	public void serviceAndActivityReceiveLocalAndGlobalBroadcastsWhileRunning() {
		heard.clear();
		// The service is only created, never started, and the activity goes through setup so it is
		// resumed; both must already be listening at this point.
		ServiceController<ListeningService> service = Robolectric.buildService(ListeningService.class).create();
		ActivityController<ListeningActivity> activity = Robolectric.buildActivity(ListeningActivity.class).setup();
		broadcastBoth();
		// Exactly four entries: each of the two components hears each of the two actions once, and
		// the size check rules out duplicates that containsAll alone would allow.
		assertEquals(4, heard.size());
		assertTrue(heard.containsAll(List.of("service test.local", "service test.global", "activity test.local", "activity test.global")));
		heard.clear();
		// Destroying the service and pausing the activity must unregister every receiver, so the
		// second round of broadcasts must add nothing.
		service.destroy();
		activity.pause();
		broadcastBoth();
		assertTrue(heard.isEmpty());
	}

	@Test
	public void controlsTakeTheFontFromTheLayoutAndTheHelpersWork() {
		LayoutInflater inflater = LayoutInflater.from(app);
		// Inflating without a parent is enough to apply the layout attributes that set the
		// typeface.
		View verify = inflater.inflate(R.layout.register_verify_fragment, null);
		Typeface font = ((Button) verify.findViewById(R.id.verifyButton)).getTypeface();
		assertNotEquals(Typeface.DEFAULT, font);
		// assertSame rather than equals: both buttons in the layout are expected to share one
		// Typeface instance.
		assertSame(font, ((Button) verify.findViewById(R.id.resendButton)).getTypeface());
		assertNotEquals(Typeface.DEFAULT, ((EditText) verify.findViewById(R.id.code1)).getTypeface());
		FelizRegisterActivity form = Robolectric.buildActivity(FelizRegisterActivity.class).setup().get();
		assertNotEquals(Typeface.DEFAULT, ((TextView) form.findViewById(R.id.radioMale)).getTypeface());
		// A button built in code has no layout attributes, so it must not end up with the layout's
		// font.
		assertNotEquals(font, new CustomTypefaceButton(app).getTypeface());

		TextPaint paint = new TextPaint();
		// updateDrawState applies the size given to the constructor, so the paint ends up at 30.
		new CustomTextSize(30).updateDrawState(paint);
		assertEquals(30f, paint.getTextSize(), 0);

		EditText name = form.findViewById(R.id.name);
		assertEquals(app.getResources().getColor(R.color.hint_text), name.getCurrentHintTextColor());

		// the form pops the keyboard up on the name field, and Enter there hides it
		InputMethodManager imm = app.getSystemService(InputMethodManager.class);
		// Right after setup the keyboard is still hidden and only shows once 200 ms of main-looper
		// time has passed, so it is shown by a delayed task.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// An ordinary key such as A leaves the keyboard up; only Enter, which the field consumes,
		// hides it.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/**
	 * Schedules a service PendingIntent through AndroidUtils.setAlarm and returns the trigger time
	 * Robolectric reports for the next scheduled alarm. The interval doubles as the request code,
	 * so each interval gets its own PendingIntent.
	 */
	private static long alarmFor(Context context, int interval) {
		PendingIntent pi = PendingIntent.getService(context, interval, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE);
		AndroidUtils.setAlarm(pi, context, interval);
		return shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
	}

	@Test
	public void androidUtilsSetMidnightAlarmsAndCountDays() {
		Calendar c = Calendar.getInstance();
		// The daily alarm should fire at the coming midnight. GregorianCalendar is lenient, so on
		// day 31 of a month the day 32 rolls over to the 1st of the next month.
		Calendar daily = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1);
		// Both sides are divided by 1000 so milliseconds are dropped before comparing.
		assertEquals(daily.getTimeInMillis() / 1000, alarmFor(app, AndroidUtils.DAILY_ALARM) / 1000);
		Calendar weekly = Calendar.getInstance();
		weekly.setTimeInMillis(alarmFor(app, AndroidUtils.WEEKLY_ALARM));
		// The weekly alarm must land on a future Monday at hour 0.
		assertEquals(Calendar.MONDAY, weekly.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, weekly.get(Calendar.HOUR_OF_DAY));
		assertTrue(weekly.getTimeInMillis() > System.currentTimeMillis());
		Calendar monthly = Calendar.getInstance();
		monthly.setTimeInMillis(alarmFor(app, AndroidUtils.MONTHLY_ALARM));
		// The monthly alarm falls in the following month; the modulo turns December (11) into
		// January (0).
		assertEquals((c.get(Calendar.MONTH) + 1) % 12, monthly.get(Calendar.MONTH));
		assertEquals(0, monthly.get(Calendar.MINUTE));

		Date now = new Date();
		// getDaysBetween counts whole days from the second date to the first and drops the
		// remainder. 47 hours ahead gives 1, and the reverse order with 48 hours gives -2.
		assertEquals(1, AndroidUtils.getDaysBetween(new Date(now.getTime() + 47 * 3600000L), now));
		assertEquals(-2, AndroidUtils.getDaysBetween(now, new Date(now.getTime() + 48 * 3600000L)));
		Calendar date = Calendar.getInstance();
		// The month is passed as a Calendar constant and must come back unchanged as November.
		date.setTime(AndroidUtils.getDate(2014, Calendar.NOVEMBER, 21));
		assertEquals(2014, date.get(Calendar.YEAR));
		assertEquals(Calendar.NOVEMBER, date.get(Calendar.MONTH));
		assertEquals(21, date.get(Calendar.DAY_OF_MONTH));
		// The dialog built by createProgressDialog must not be cancelable by the user.
		assertFalse(shadowOf(AndroidUtils.createProgressDialog(app, "Wait")).isCancelable());
	}

	@Test
	public void phoneUtilsReadTheSimAndCheckNumbers() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// Gives the shadow TelephonyManager a device id, which getDeviceIMEI must return
		// unchanged.
		shadowOf(tm).setDeviceId("356938035643809");
		assertTrue(PhoneUtils.checkIfSIMAvailable(app));
		assertEquals("356938035643809", PhoneUtils.getDeviceIMEI(app));
		assertEquals("IN", PhoneUtils.getLocalCountryCode(app));
		assertEquals("+91", PhoneUtils.getCountryDialingPrefixCode(app));
		assertTrue(PhoneUtils.isValidNumber(PhoneUtils.getExampleNumber(app), "IN"));
		// The leading 0 and the space are dropped and +91 is prefixed, so "098765 43210" becomes
		// "+919876543210". Text with no digits normalises to an empty string.
		assertEquals("+919876543210", PhoneUtils.normalizeNumberLocal(app, "098765 43210"));
		assertEquals("", PhoneUtils.normalizeNumber("not a number", "IN"));
		assertTrue(PhoneUtils.isValidNumberLocal(app, "9876543210"));
		// Five digits are too short for a valid IN number, and letters are rejected.
		assertFalse(PhoneUtils.isValidNumber("12345", "IN"));
		assertFalse(PhoneUtils.isValidNumber("abc", "IN"));
		// A SIM that still needs its PIN counts as unavailable.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
		assertFalse(PhoneUtils.checkIfSIMAvailable(app));

		ShadowLog.clear();
		// checkDPI logs the density bucket under the tag DPI, and the test screen is expected to
		// report MDPI.
		DeviceUtils.checkDPI(Robolectric.buildActivity(ListeningActivity.class).setup().get());
		assertEquals("MDPI", ShadowLog.getLogsForTag("DPI").get(0).msg);
	}

	@Test
	public void dummyHelperRemembersItsRegistrationDate() throws Exception {
		long before = System.currentTimeMillis();
		// After createAccount and forgetInstance, the registration date read back must be no
		// earlier than the moment just before creation.
		DummyAuthenticationHelper.getInstance(app).createAccount();
		forgetInstance(DummyAuthenticationHelper.class);
		assertTrue(DummyAuthenticationHelper.getInstance(app).getRegDate().getTime() >= before);
	}

	@Test
	public void cardsKeepTheirStateAndOnlySwipeableOnesMove() {
		ActivityController<FelizRegisterActivity> controller = Robolectric.buildActivity(FelizRegisterActivity.class).setup();
		FelizRegisterActivity activity = controller.get();
		// addReminderFragment returns the id of the wrapper view it puts in the container; idling
		// 100 ms lets the fragment transaction run.
		int wrapperId = DecathlonFragmentFactory.addReminderFragment(activity, R.id.authDynamicFragmentContainer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View wrapper = activity.findViewById(wrapperId);
		assertSame(wrapper, ((android.view.ViewGroup) activity.findViewById(R.id.authDynamicFragmentContainer)).getChildAt(0));
		long t = 0;
		// Down at x=10, a move to x=200 and up there make a 190 px horizontal drag. The reminder
		// card keeps translationX at 0, and the gesture still ends as one click even though the
		// listener is set after ACTION_DOWN.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		final int[] clicks = { 0 };
		wrapper.setOnClickListener(v -> clicks[0]++);
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 10, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 10, 0));
		assertEquals(0f, wrapper.getTranslationX(), 0);
		assertEquals(1, clicks[0]);

		// a card given no data keeps its state too
		FelizFragment bare = new FelizFragment();
		Bundle args = new Bundle();
		args.putString("LAYOUT", "reminder_card");
		bare.setArguments(args);
		// The bare fragment is committed and the looper idled before recreate, so it is part of
		// the saved state.
		activity.getSupportFragmentManager().beginTransaction().add(R.id.authDynamicFragmentContainer, bare).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys and rebuilds the activity. The fragment found again under wrapperId
		// must get back its wrapper and container ids and its bound title text.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		FelizFragment restored = (FelizFragment) controller.get().getSupportFragmentManager().findFragmentById(wrapperId);
		assertNotNull(restored);
		assertEquals(wrapperId, restored.getFelizContext().getWrapperFrameLayoutId());
		assertEquals(R.id.authDynamicFragmentContainer, restored.getFelizContext().getContainerLayoutId());
		assertEquals("Reminder", ((TextView) restored.getView().findViewById(R.id.reminderTitle)).getText().toString());
	}

	@Test
	public void windowThresholdIsTheMidpointOfTheLastWindow() {
		WindowAdaptiveMinMaxThreshold threshold = new WindowAdaptiveMinMaxThreshold(4);
		for (double v : new double[] { 2, 6, -2 }) {
			threshold.update(v);
		}
		// With a window of 4, three updates (2, 6, -2) do not fill it yet, and the threshold is
		// still 0.
		assertEquals(0.0, threshold.getThreshold(), 0);
		threshold.update(4);
		// The window now holds 2, 6, -2, 4, so the threshold is the midpoint of min -2 and max 6,
		// which is 2.
		assertEquals(2.0, threshold.getThreshold(), 0);
		for (int i = 0; i < 4; i++) {
			threshold.update(3);
		}
		// Four 3s push out every earlier value, giving (3+3)/2 = 3; reset then brings the
		// threshold back to 0.
		assertEquals(3.0, threshold.getThreshold(), 0);
		threshold.reset();
		assertEquals(0.0, threshold.getThreshold(), 0);
	}
}
