/*
 * Logs the name of the screen density bucket that the activity's display metrics report.
 */
package com.sap.feliz.framework.device;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

public class DeviceUtils {
	
	public static void checkDPI(Activity pActivity)
	{
		//Code to print the device's DPI:
		DisplayMetrics metrics = pActivity.getResources().getDisplayMetrics();
		
		int densityDpi = metrics.densityDpi;
		// The cases are Android's standard densityDpi values; any other density, such as 640,
		// falls to default and logs nothing.
		switch (densityDpi) {
		//LDPI
		case 120: Log.d("DPI", "LDPI");
		break;
	
		//MDPI
		case 160: Log.d("DPI", "MDPI");
		break;
		//HDPI
		case 240: Log.d("DPI", "HDPI");
		break;
		
		//XHDPI
		case 320: Log.d("DPI", "XHDPI");
		break;
		//XXHDPI
		case 480: Log.d("DPI", "XXHDPI");
		break;

		default:
		}
	}
}
