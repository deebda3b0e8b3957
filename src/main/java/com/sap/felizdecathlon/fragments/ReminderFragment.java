/*
 * Shows a countdown card. The title and trailing text come from data.data, and the middle line is
 * the day difference that Utils.daysDiff computes between now and the fixed event start date.
 * getDatePart truncates a Date to midnight of the same day in the default time zone.
 */
package com.sap.felizdecathlon.fragments;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.fragments.FragmentUtils;
import com.sap.feliz.framework.utils.AndroidUtils;
import com.sap.felizdecathlon.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment extends FelizFragment {
	
	public static Date getEventStartDate() { return AndroidUtils.getDate(2014, Calendar.NOVEMBER, 21); }
	
	@Override
	protected void setContent() {
		super.setContent();
		try {
			JSONObject content = data.getJSONObject("data");
			FragmentUtils.setTextViewContent(mainView, R.id.reminderTitle, content.getString("title"));
			// The current time is passed first and the event start second; the result is shown as
			// a plain number between the title and the text.
			FragmentUtils.setTextViewContent(mainView, R.id.reminderDay, (""+Utils.daysDiff(System.currentTimeMillis(), getEventStartDate().getTime())));
			FragmentUtils.setTextViewContent(mainView, R.id.reminderText, content.getString("text"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For example, 15:42:10.500 on some day becomes 00:00:00.000 on that same day; each call
	 * builds and returns a new Calendar instance.
	 */
	public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millis
        return cal;                                  // return the date part
    }

}
