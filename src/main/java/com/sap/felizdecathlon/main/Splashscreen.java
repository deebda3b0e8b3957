/*
 * Shows the splash layout for two seconds, then opens the registration screen if the network is
 * connected and finishes itself so Back does not return to the splash. Without a connection it
 * shows an alert and stays on the splash screen.
 */
package com.sap.felizdecathlon.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.utils.AndroidUtils;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;
import com.sap.felizdecathlon.utils.Utils;

public class Splashscreen extends Activity {

	private static final String TAG = Splashscreen.class.getSimpleName();

	private final int SPLASH_DISPLAY_LENGTH = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		splashDelay(FelizRegisterActivity.class);
	}

	private void splashDelay(final Class activityToSwitch) {
		// The Handler is created on the main thread, so the delayed check runs on the UI thread,
		// where it can start activities and show alerts.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Utils.isNetworkConnected(Splashscreen.this)) {
					// Create an intent that will start the target activity.
					Intent mainIntent = new Intent(Splashscreen.this,
							activityToSwitch);
					startActivity(mainIntent);
					// finish the splash screen
					finish();
				} else {
					AndroidUtils.showAlert(Splashscreen.this, "No Network Connection.");
				}
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
