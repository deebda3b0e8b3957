/*
 * Base service that subclasses customise by overriding the filter and receive hooks. onCreate
 * registers a receiver on the app-local broadcast bus using filterIntents and, only if
 * filterGlobalIntents names an action, a second system-wide receiver. Each receiver forwards to
 * onReceiveIntent or onReceiveGlobalIntent, and onDestroy unregisters both. sendIntent and
 * sendGlobalIntent post to the matching bus.
 */
package com.sap.feliz.framework.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class FelizService extends Service {
	protected BroadcastReceiver localReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveIntent(context, intent);
		}
	};

	protected BroadcastReceiver globalReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveGlobalIntent(context, intent);
		}
	};

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				localReciever);
		try {
			unregisterReceiver(globalReciever);
		} catch (IllegalArgumentException e) {
			// the global receiver is only registered when there were actions to filter
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter localIntentFilter = filterIntents();
		LocalBroadcastManager.getInstance(this).registerReceiver(localReciever,
				localIntentFilter);
		IntentFilter globalIntentFilter = filterGlobalIntents();
		// An empty global filter skips registration, so onDestroy must tolerate unregistering a
		// receiver that was never added.
		if (globalIntentFilter.countActions() > 0)
			registerReceiver(globalReciever, globalIntentFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so a client that binds gets no interface to call.
		return null;
	}

	protected IntentFilter filterGlobalIntents() {
		return new IntentFilter();
	}

	protected IntentFilter filterIntents() {
		return new IntentFilter();
	}

	protected void onReceiveIntent(Context context, Intent intent) {
	}

	protected void onReceiveGlobalIntent(Context context, Intent intent) {
	}

	protected void sendIntent(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void sendGlobalIntent(Intent intent) {
		this.sendBroadcast(intent);
	}

}
