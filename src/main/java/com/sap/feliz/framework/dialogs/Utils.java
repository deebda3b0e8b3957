/*
 * Asks through AndroidUtils.showAlert whether to open location settings. The click listener starts
 * the system location-source settings screen from the given activity, and null fills the last
 * listener argument.
 */
package com.sap.feliz.framework.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.sap.feliz.framework.utils.AndroidUtils;

public class Utils {
	public static void showLocationSettingsDialog(final Activity activity) {
		AndroidUtils.showAlert(activity, "Location is turned off. Open the location settings?",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}, null);
	}
}
