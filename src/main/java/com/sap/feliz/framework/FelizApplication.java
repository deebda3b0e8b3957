package com.sap.feliz.framework;

import android.app.Application;

import org.acra.ACRA;

public class FelizApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		ACRA.init(this);

	}
}
