/*
 * Background service that turns accelerometer readings into step counts stored through
 * PedometerDBHandler. onCreate subscribes to the accelerometer. Each reading's magnitude is tested
 * against the level that held before the reading. A counted step increments the stored count and
 * re-arms a delayed runnable that ends the walk. The start and end of walking go out as intents
 * through sendIntent. onStartCommand aggregates counts and schedules a pending intent for this
 * service with AndroidUtils.setAlarm. onDestroy unsubscribes and drops any pending stop.
 */
package com.sap.feliz.framework.pedometer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.feliz.framework.services.FelizService;
import com.sap.feliz.framework.utils.AndroidUtils;

/**
 * Counts a step each time the acceleration's magnitude rises through the adaptive threshold, while
 * the window's spread is wide enough to be walking and the last step is not too recent.
 */
public class PedometerService extends FelizService implements SensorEventListener {
	public static final String STARTED_MOTION = "com.sap.felizdecathlon.pedometer.startedmotiononfoot";
	public static final String STOPPED_MOTION = "com.sap.felizdecathlon.pedometer.stoppedmotiononfoot";
	private static final int WINDOW_SIZE = 50;
	private static final double MIN_WALKING_SPREAD = 2.0; // m/s^2 between the window's min and max
	private static final long MIN_STEP_INTERVAL = 250; // ms
	private static final long STOP_DELAY = 3000; // ms without a step ends the walk

	/**
	 * Built with WINDOW_SIZE. Its lastMax minus lastMin is the spread that must exceed
	 * MIN_WALKING_SPREAD before a step counts.
	 */
	private WindowAdaptiveMinMaxThreshold threshold = new WindowAdaptiveMinMaxThreshold(WINDOW_SIZE);
	private SensorManager sensorManager;
	private double lastMagnitude = 0;
	/**
	 * Milliseconds on the sensor event clock, not wall-clock time.
	 */
	private long lastStepTime = 0;
	private boolean walking = false;
	/**
	 * Bound to the looper of the thread that constructs the service, so stoppedWalking runs there.
	 */
	private Handler handler = new Handler();

	private Runnable stoppedWalking = new Runnable() {
		@Override
		public void run() {
			walking = false;
			sendIntent(new Intent(STOPPED_MOTION));
			updateDB();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateDB();
		// A snapshot at each midnight is what getStepCountForYesterday reads.
		PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, getExplicitClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AndroidUtils.setAlarm(pi, this, AndroidUtils.DAILY_ALARM);
		return START_STICKY;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		double magnitude = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1]
				+ event.values[2] * event.values[2]);
		// The level is read before update, so each sample is compared with a threshold it has not
		// yet moved.
		double level = threshold.getThreshold();
		threshold.update(magnitude);
		// Nanoseconds to milliseconds: 5,000,000,000 ns becomes 5000 ms.
		long time = event.timestamp / 1000000L;
		// Only an upward crossing counts. Example: level 10, previous reading 9.5, current 10.2,
		// spread 2.4 and 300 ms since the last step. This counts, since 2.4 > 2.0 and 300 > 250.
		if (lastMagnitude < level && magnitude >= level
				&& threshold.lastMax - threshold.lastMin > MIN_WALKING_SPREAD
				&& time - lastStepTime > MIN_STEP_INTERVAL) {
			lastStepTime = time;
			PedometerDBHandler.getInstance(this).incrementStepCount(this, 1);
			if (!walking) {
				walking = true;
				sendIntent(new Intent(STARTED_MOTION));
			}
			// Each step pushes the stop back, so STOPPED_MOTION fires once, 3000 ms after the last
			// step.
			handler.removeCallbacks(stoppedWalking);
			handler.postDelayed(stoppedWalking, STOP_DELAY);
		}
		lastMagnitude = magnitude;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected void updateDB() {
		PedometerDBHandler.getInstance(this).aggregateStepCount(this);
	}

	/**
	 * A subclass can return its own class so that the scheduled intent targets the subclass.
	 */
	protected Class<?> getExplicitClass() {
		return PedometerService.class;
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		// Keeps stoppedWalking from running after the service is destroyed.
		handler.removeCallbacks(stoppedWalking);
		super.onDestroy();
	}
}
