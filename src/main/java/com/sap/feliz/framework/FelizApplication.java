/*
 * Starts ACRA crash reporting as soon as the application process is created, configured through
 * the class annotation.
 */
package com.sap.feliz.framework;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class FelizApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		ACRA.init(this);

	}
}
