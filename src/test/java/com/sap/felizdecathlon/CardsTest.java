/*
 * Robolectric tests for the main screen's cards: pedometer, schedule and map, reminder, fact and
 * products. Each test builds MainActivity through main, which runs the activity to resumed and
 * drains the main looper. Tests then drive views by click, local broadcast or synthetic touch.
 * They check the screen and, for card objects, what FelizDBHandler stored. storeObject writes card
 * objects straight into the database, so a test controls exactly what the screen reads.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.fragments.DecathlonFragmentFactory;
import com.sap.felizdecathlon.main.MainActivity;
import com.sap.felizdecathlon.utils.Utils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CardsTest extends AppTestBase {

	private MainActivity main() {
		// setup runs the activity through create, start and resume. Idling afterwards runs work it
		// posted while starting.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static TextView text(MainActivity main, int id) {
		return (TextView) main.findViewById(id);
	}

	private void storeObject(String id, String type, long received, String data) throws Exception {
		// Only id, type, receivedTime and data vary. The JSON is built by concatenation, so data
		// must already be valid JSON text.
		FelizDBHandler.getInstance(app).putObject(new FelizObject(new JSONObject("{\"id\":\"" + id + "\",\"type\":\"" + type
				+ "\",\"group\":\"g\",\"createdTime\":1,\"modifiedTime\":1,\"receivedTime\":" + received + ",\"data\":" + data + "}")));
	}

	/** A user registered yesterday, so the main screen shows its dynamic cards. */
	private MainActivity mainWithDynamicCards() {
		// The registration time, 86,400,000 ms back, is stored before the activity is built, so
		// the activity sees it when created.
		app.getSharedPreferences("FelizMobileAuthenticationCredentials", 0).edit()
				.putLong(MobileAuthenticationHelper.DATA_REGISTRATION_DATE_KEY, System.currentTimeMillis() - 86400000L).commit();
		MainActivity main = main();
		// refresh, then 100 ms of looper time, lets the dynamic cards load and lay out.
		main.refresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return main;
	}

	private static void broadcast(MainActivity main, String action) {
		// LocalBroadcastManager delivers through the main looper, hence the idle after sending.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pedometerCardShowsTodaysStepsAndRefreshes() {
		PedometerDBHandler db = PedometerDBHandler.getInstance(app);
		ContentValues yesterday = new ContentValues();
		yesterday.put("TIME", System.currentTimeMillis() - 86400000L);
		yesterday.put("STEPS", 200);
		db.getWritableDatabase().insert("PEDOMETER_DATA", null, yesterday);
		db.incrementStepCount(app, 500);
		MainActivity main = main();
		// 500 counted minus the 200 stored for yesterday gives 300.
		assertEquals("300", text(main, R.id.pedometerReading).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.pedometerPoints).getVisibility());

		db.incrementStepCount(app, 50);
		// The refresh button re-reads the count: 550 − 200 = 350.
		main.findViewById(R.id.refresh_btn).performClick();
		assertEquals("350", text(main, R.id.pedometerReading).getText().toString());

		db.incrementStepCount(app, 10);
		// A stop broadcast on its own leaves the 10 new steps hidden. Only a start followed by a
		// stop shows 370 − 10 = 360.
		broadcast(main, "com.sap.felizdecathlon.pedometer.stoppedmotiononfoot");
		assertEquals("350", text(main, R.id.pedometerReading).getText().toString());
		broadcast(main, "com.sap.felizdecathlon.pedometer.startedmotiononfoot");
		broadcast(main, "com.sap.felizdecathlon.pedometer.stoppedmotiononfoot");
		assertEquals("360", text(main, R.id.pedometerReading).getText().toString());
	}

	@Test
	public void scheduleCardOpensOnePanelAtATimeAndNavigates() {
		MainActivity main = main();
		View schedule = main.findViewById(R.id.scheduleExpand), map = main.findViewById(R.id.mapLayout);
		// The schedule and map panels open exclusively. Opening one closes the other, and tapping
		// the open one again closes it.
		main.findViewById(R.id.schedule_btn).performClick();
		assertEquals(View.VISIBLE, schedule.getVisibility());
		main.findViewById(R.id.map_btn).performClick();
		assertEquals(View.GONE, schedule.getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		main.findViewById(R.id.schedule_btn).performClick();
		assertEquals(View.VISIBLE, schedule.getVisibility());
		assertEquals(View.GONE, map.getVisibility());
		main.findViewById(R.id.schedule_btn).performClick();
		assertEquals(View.GONE, schedule.getVisibility());

		// With GPS on, navigation starts a maps intent whose URI carries the destination
		// coordinates.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.map_navigate).performClick();
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		assertTrue(directions.getData().toString().contains("daddr=11.065128,77.084284"));

		// With GPS off, no activity starts and the location dialog appears. Its positive button
		// opens the location-source settings.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.map_navigate).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void reminderCardCountsCalendarDaysToTheEvent() {
		MainActivity main = main();
		DecathlonFragmentFactory.addReminderFragment(main, R.id.staticFragmentContainer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Reminder", text(main, R.id.reminderTitle).getText().toString());
		// The expected number comes from java.time counted from today, so the text changes with
		// the run date and is negative once the event has passed.
		assertEquals("" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2014, 11, 21)),
				text(main, R.id.reminderDay).getText().toString());

		// 23:59 on the eve against 00:01 next day gives 1, although only two minutes apart. 00:01
		// against 23:59 the same day gives 0. Reversing the first pair gives -1.
		long lateEvening = new GregorianCalendar(2014, Calendar.NOVEMBER, 20, 23, 59).getTimeInMillis();
		long earlyMorning = new GregorianCalendar(2014, Calendar.NOVEMBER, 21, 0, 1).getTimeInMillis();
		long night = new GregorianCalendar(2014, Calendar.NOVEMBER, 21, 23, 59).getTimeInMillis();
		assertEquals(1, Utils.daysDiff(lateEvening, earlyMorning));
		assertEquals(0, Utils.daysDiff(earlyMorning, night));
		assertEquals(-1, Utils.daysDiff(earlyMorning, lateEvening));
	}

	@Test
	public void factCardExpandsAndASwipeRemovesIt() throws Exception {
		// Two facts. The one received later (20 against 10) is shown, and showing marks it shown
		// in the database.
		storeObject("f1", "FACT", 10, "{\"title\":\"Old\",\"contents\":\"old\"}");
		storeObject("f2", "FACT", 20, "{\"title\":\"Walking helps\",\"contents\":\"Every step counts\"}");
		MainActivity main = mainWithDynamicCards();
		assertEquals("Walking helps", text(main, R.id.factStatement).getText().toString());
		assertEquals("Every step counts", text(main, R.id.moreFacts1Content).getText().toString());
		assertTrue(FelizDBHandler.getInstance(app).getObject("f2", "FACT").isShown());

		// Know more toggles the expanded panel, and expanding records an EXPANDED action on the
		// object.
		main.findViewById(R.id.know_more_btn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.factExpand).getVisibility());
		main.findViewById(R.id.know_more_btn).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.factExpand).getVisibility());
		assertTrue(FelizDBHandler.getInstance(app).getObject("f2", "FACT").getActions().toString().contains("EXPANDED"));

		// Climbs from the fact text to the direct child of the dynamic container, the view that
		// handles the swipe.
		View wrapper = main.findViewById(R.id.factStatement);
		while (((View) wrapper.getParent()).getId() != R.id.dynamicFragmentContainer) {
			wrapper = (View) wrapper.getParent();
		}
		float width = wrapper.getWidth();
		assertTrue(width > 0);
		long t = SystemClock.uptimeMillis();
		final int[] clicks = { 0 };
		wrapper.setOnClickListener(v -> clicks[0]++);
		// A drag of one eighth of the width, 100 px on an 800 px card, is too short. The card
		// returns to translation 0 and the gesture counts as one click.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10 + width / 8, 10, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10 + width / 8, 10, 0));
		assertEquals(0f, wrapper.getTranslationX(), 0);
		assertEquals(1, clicks[0]);
		assertFalse(FelizDBHandler.getInstance(app).getObject("f2", "FACT").isSwiped());

		// A drag of half the width swipes the card away. f2 is marked swiped, its view leaves the
		// screen, and the older fact f1 becomes next.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 10, 10, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10 + width / 2, 10, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10 + width / 2, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FelizDBHandler.getInstance(app).getObject("f2", "FACT").isSwiped());
		assertNull(main.findViewById(R.id.factStatement));
		assertEquals("f1", FelizDBHandler.getInstance(app).getNextFactToShow().getId());
	}

	@Test
	public void productsCardShowsThreeProductsAndRecordsATap() throws Exception {
		String[] names = { "Shoes", "Bottle", "Racket" };
		String[] images = { "shoes", "bottle", "racket" };
		for (int i = 0; i < 3; i++) {
			// receivedTime is 30, 29 and 28, so the list shows p0, p1 and p2 in that order,
			// matching the names by index.
			storeObject("p" + i, "PRODUCT", 30 - i, "{\"name\":\"" + names[i] + "\",\"priceValue\":\"" + (100 + i)
					+ "\",\"priceUnit\":\"INR\",\"image\":\"https://app-portal.example/images/" + images[i] + ".png\"}");
		}
		MainActivity main = mainWithDynamicCards();
		final ListView list = main.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			final View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.txt)).getText().toString());
			// The price is priceValue, a space and priceUnit: 101 INR for index 1.
			assertEquals((100 + i) + " INR", ((TextView) row.findViewById(R.id.cur)).getText().toString());
			// Images load off the main thread, so await pumps the looper until each drawable
			// appears.
			await(() -> ((ImageView) row.findViewById(R.id.flag)).getDrawable() != null);
		}
		// Tapping row 1 records CLICKED on p1 and on no other product.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(FelizDBHandler.getInstance(app).getObject("p1", "PRODUCT").getActions().toString().contains("CLICKED"));
		assertFalse(FelizDBHandler.getInstance(app).getObject("p0", "PRODUCT").getActions().toString().contains("CLICKED"));
	}
}
