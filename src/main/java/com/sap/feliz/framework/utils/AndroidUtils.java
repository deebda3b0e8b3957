/*
 * Static Android helpers: showAlert overloads build and show an AlertDialog with OK and sometimes
 * Cancel, createProgressDialog returns an unshown spinner, setAlarm schedules a wake-up alarm at
 * midnight of a later day, and two date helpers compute day gaps and build dates.
 */
package com.sap.feliz.framework.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AndroidUtils {
	public static void showAlert(Context context, String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(message);
		// The default OK listener only dismisses, and the text goes in the title, not the body.
		alertBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();

	}

	public static void showAlert(Context context, int messageId) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(messageId);
		alertBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();

	}
	
	/**
	 * Unlike the other overloads, this puts the text in the dialog body rather than the title.
	 */
	public static void showAlert(Context context, String message, DialogInterface.OnClickListener oklistener,
			DialogInterface.OnClickListener cancellistener, boolean title) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton("OK",oklistener);
		alertBuilder.setNegativeButton("Cancel",cancellistener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	public static void showAlert(Context context, String string,
			DialogInterface.OnClickListener oklistener,
			DialogInterface.OnClickListener cancellistener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(string);
		alertBuilder.setPositiveButton("OK",oklistener);
		alertBuilder.setNegativeButton("Cancel",cancellistener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	public static void showAlert(Context context, String string,
			DialogInterface.OnClickListener oklistener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(string);
		alertBuilder.setPositiveButton("OK",oklistener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Returned unshown, so the caller calls show and dismiss; being non-cancelable, the back key
	 * cannot close it.
	 */
	public static ProgressDialog createProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	public static ProgressDialog createProgressDialog(Context context,
			String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	public static final int DAILY_ALARM = 0;
	public static final int WEEKLY_ALARM = 1;
	public static final int MONTHLY_ALARM = 2;

	/**
	 * An interval other than the three constants leaves the calendar at now, so the alarm is set
	 * for midnight today, already past.
	 */
	public static void setAlarm(PendingIntent pi, Context context, int interval) {
		GregorianCalendar cal = new GregorianCalendar();
		switch (interval) {
		case DAILY_ALARM:
			cal.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case WEEKLY_ALARM:
			// Example: from a Wednesday, one week on then Monday gives the Monday five days ahead;
			// which Monday a Sunday maps to depends on the locale's first day of week.
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			break;
		case MONTHLY_ALARM:
			cal.add(Calendar.MONTH, 1);
			break;
		}
		// fire at midnight of the computed day
		GregorianCalendar cal2 = new GregorianCalendar(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0,
				0);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), pi);
	}

	public static long getDaysBetween(Date date2, Date date1) {
	    // Integer division truncates toward zero: 36 hours apart gives 1, and a 23-hour
	    // daylight-saving day between midnights gives 0.
	    return (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);
	}

	public static Date getDate(int year, int month, int day) {
		// The time of day stays that of now, and month is zero-based, so 0 is January.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		return c.getTime();
		
	}


}
