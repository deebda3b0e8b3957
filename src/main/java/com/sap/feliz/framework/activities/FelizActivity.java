/*
 * Base activity that gives subclasses broadcast handling tied to the resumed state. In onResume it
 * registers one receiver with the in-app LocalBroadcastManager, using filterIntents, and another
 * system-wide receiver, using filterGlobalIntents. onPause unregisters both. Each receiver
 * forwards to a hook that subclasses override, and sendIntent and sendGlobalIntent post to the
 * matching channel.
 */
package com.sap.feliz.framework.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

public class FelizActivity extends FragmentActivity {
	/**
	 * Forwards to onReceiveIntent, so a subclass overrides that hook and the filter method instead
	 * of managing its own receiver.
	 */
	protected BroadcastReceiver eventReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FelizActivity.this.onReceiveIntent(context, intent);
		}
	};
	protected BroadcastReceiver globalEventReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FelizActivity.this.onReceiveGlobalIntent(context, intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				eventReciever);
		// The global receiver is registered only when its filter has actions, so unregistering it
		// can throw IllegalArgumentException; that exception is caught and ignored.
		try {
			unregisterReceiver(globalEventReciever);
		} catch (IllegalArgumentException e) {
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter ifilt = filterIntents();
		LocalBroadcastManager.getInstance(this).registerReceiver(eventReciever,
				ifilt);
		IntentFilter ifiltg = filterGlobalIntents();
		// An empty filter would match nothing, so registration is skipped.
		if (ifiltg.countActions() > 0) {
			registerReceiver(globalEventReciever, ifiltg);
		}
	}

	protected IntentFilter filterGlobalIntents() {
		return new IntentFilter();
	}

	protected IntentFilter filterIntents() {
		return new IntentFilter();
	}

	protected void onReceiveIntent(Context context, Intent i) {
	}

	protected void onReceiveGlobalIntent(Context context, Intent i) {
	}

	/**
	 * Reaches only receivers inside this process, such as eventReciever of a resumed
	 * FelizActivity.
	 */
	protected void sendIntent(Intent i) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Goes out as a system broadcast, which can reach globalEventReciever and other apps.
	 */
	protected void sendGlobalIntent(Intent i) {
		sendBroadcast(i);
	}
}
