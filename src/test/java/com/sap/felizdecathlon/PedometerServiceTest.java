/*
 * Runs the pedometer service against a shadow accelerometer and checks step counting, snapshots,
 * the midnight alarm and the motion broadcasts. Synthetic samples are pushed straight to the
 * registered sensor listeners. The service's local broadcasts are recorded by the last segment of
 * their action. Start-up writes one snapshot and schedules the alarm, and a later snapshot depends
 * on the last aggregated time kept in default preferences.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.fragments.ReminderFragment;
import com.sap.felizdecathlon.main.DecathlonPedometerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

public class PedometerServiceTest extends AppTestBase {
	/**
	 * Instance field, so each test starts with an empty list.
	 */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Registers the receiver before the service is created so that no broadcast sent at start is
	 * missed, then creates and starts the service with flags 0 and start id 1.
	 */
	private ServiceController<DecathlonPedometerService> start(SensorManager sensors, Sensor accelerometer) {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot, for example "startedmotiononfoot".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter());
		return Robolectric.buildService(DecathlonPedometerService.class).create().startCommand(0, 1);
	}

	private static IntentFilter filter() {
		IntentFilter f = new IntentFilter("com.sap.felizdecathlon.pedometer.startedmotiononfoot");
		f.addAction("com.sap.felizdecathlon.pedometer.stoppedmotiononfoot");
		return f;
	}

	/** Ten seconds of samples at 50 Hz; a walker's magnitude swings twice a second. */
	private static void feed(SensorManager sensors, Sensor accelerometer, double swing) {
		for (int i = 0; i < 500; i++) {
			double t = i / 50.0;
			// Only z varies, around 9.81, while x and y stay fixed. Timestamps are in nanoseconds:
			// sample 25 sits at 0.5 s, which is 500000000 ns.
			float z = (float) (9.81 + swing * Math.sin(2 * Math.PI * 2 * t));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0.1f, 0.2f, z }).setTimestamp((long) (t * 1e9)).build());
		}
	}

	@Test
	public void walkingCountsStepsAndStillnessCountsNone() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ServiceController<DecathlonPedometerService> service = start(sensors, accelerometer);
		PedometerDBHandler db = PedometerDBHandler.getInstance(app);
		// Starting the service stores one snapshot right away.
		assertEquals(1, db.records(0).length());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		Calendar midnight = ReminderFragment.getDatePart(new Date());
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		// The next alarm fires at tomorrow's midnight, compared in whole seconds, and targets the
		// pedometer service itself.
		assertEquals(midnight.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
		assertEquals(DecathlonPedometerService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// A swing of 0.05 is too small to count as a step, so the count stays 0 and no motion
		// broadcast is sent.
		feed(sensors, accelerometer, 0.05);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, db.getCumulativeStepCount(app));
		assertTrue(heard.isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong(PedometerDBHandler.SP_STEP_LAST_AGGREGATED_TIME, System.currentTimeMillis() - 16 * 60 * 1000).commit();
		feed(sensors, accelerometer, 3);
		int steps = db.getCumulativeStepCount(app);
		// Ten seconds of 2 Hz swings give 20 peaks, and the check accepts anything from 14 to 20
		// steps.
		assertTrue("steps: " + steps, steps >= 14 && steps <= 20);
		shadowOf(Looper.getMainLooper()).idle();
		// The started broadcast arrives once queued work runs; the stopped one only after 4 more
		// seconds without samples.
		assertEquals(List.of("startedmotiononfoot"), heard);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(List.of("startedmotiononfoot", "stoppedmotiononfoot"), heard);
		JSONArray snapshots = db.records(0);
		// Two snapshots: the one from start-up and one taken while walking, which holds the
		// cumulative count.
		assertEquals(2, snapshots.length());
		assertEquals(steps, snapshots.getJSONObject(1).getInt("steps"));

		service.destroy();
		// Destroying the service must remove every sensor listener it registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
