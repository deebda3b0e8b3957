package com.sap.felizdecathlon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.felizdecathlon.fragments.ReminderFragment;

import java.util.Date;

public class Utils {
	/**
	 * Whole calendar days from from's date to to's date; positive when to is later. Rounding keeps
	 * days shortened or lengthened by daylight saving time whole.
	 */
	public static long daysDiff(long from, long to) {
		long fromDay = ReminderFragment.getDatePart(new Date(from)).getTimeInMillis();
		long toDay = ReminderFragment.getDatePart(new Date(to)).getTimeInMillis();
		return Math.round((toDay - fromDay) / (double) (24 * 60 * 60 * 1000));
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
