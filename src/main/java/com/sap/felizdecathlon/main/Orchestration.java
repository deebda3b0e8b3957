/*
 * Static helpers that choose which cards MainActivity shows and that start the server sync.
 * addStaticFragments runs once at start and uses dates and shared preferences to decide the
 * optional reminder and favourites cards. addDynamicFragments adds product and fact cards for
 * registered users and runs again on each refresh. sync fetches recommendations, syncs actions and
 * then posts the user's sport preference with a bearer token that arrives asynchronously.
 */
package com.sap.felizdecathlon.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.data.rest.RESTObjectHelper;
import com.sap.feliz.framework.network.FelizRequest;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.feliz.framework.utils.AndroidUtils;
import com.sap.felizdecathlon.fragments.DecathlonFragmentFactory;
import com.sap.felizdecathlon.fragments.ReminderFragment;
import com.sap.felizdecathlon.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Orchestration {

	private static final long DAYS_TILL_FIRST_DYNAMIC_CONTENT = 0;
	private static final long DAYS_TILL_FAVOURITES_SHOWN_AGAIN = 0;
	/**
	 * The reminder shows only when the event is 1 to 4 days away, because the check is strictly
	 * above 0 and strictly below this value.
	 */
	private static final long DAYS_TILL_REMINDER = 5;
	
	protected static final String POST_PREFERENCE_TAG = "com.sap.felizdecathlon.data.rest.request.tag.actionpreference";

	/**
	 * Adds all static fragments to the given container id of the activity.
	 */
	public static void addStaticFragments(final FragmentActivity fragmentActivity, int layoutID)
	{
		// Days from now until the event start, as given by Utils.daysDiff; for example, 3 adds the
		// reminder, while 0 or 5 do not.
		long lDaysLeft = Utils.daysDiff(System.currentTimeMillis(), ReminderFragment.getEventStartDate().getTime());
		if(lDaysLeft > 0 && lDaysLeft < DAYS_TILL_REMINDER){
			DecathlonFragmentFactory.addReminderFragment(fragmentActivity, layoutID);
		}
		
		DecathlonFragmentFactory.addPedometerFragment(fragmentActivity, layoutID, false);
		DecathlonFragmentFactory.addScheduleFragment(fragmentActivity, layoutID);
		DecathlonFragmentFactory.addWalknwinFragment(fragmentActivity, layoutID);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		
		String favSport = sharedPreferences
				.getString("favesport", "");
		boolean firstRun = sharedPreferences.getBoolean("isFirstTime", false);
		
		// Favourites appear when more than DAYS_TILL_FAVOURITES_SHOWN_AGAIN days have passed since
		// registration and a favourite sport is saved, or when the first-run flag is set. With the
		// threshold at 0, any positive day count passes.
		if ((AndroidUtils.getDaysBetween(new Date(),
				MobileAuthenticationHelper.getInstance(fragmentActivity)
						.getRegDate()) > DAYS_TILL_FAVOURITES_SHOWN_AGAIN && !"".equals(favSport)) || firstRun) {
			if(firstRun){
				// Clearing the flag means the first-run condition forces the card only once.
				sharedPreferences.edit().putBoolean("isFirstTime", false).apply();
			}
			DecathlonFragmentFactory.addFavouritesFragment(
					fragmentActivity, layoutID);
		}
	}

	public static void syncPreferences(final Context context, AuthenticationHelper authHelper) {

		// Pedometer records are synced before the token request and whether or not a token
		// arrives.
		RESTObjectHelper.getInstance(context, authHelper).syncPedometerRecords(true);

		authHelper.getAccessToken(new AuthenticationHelper.ActionCallback() {
			
			@Override
			public void onSuccess(String authToken) {

				
				// The body is a two-element array holding the favourite sport and then the sport
				// and level joined by a space, e.g. ["Running","Running Beginner"].
				JSONArray preference = new JSONArray();
				preference.put(PreferenceManager.getDefaultSharedPreferences(context).getString("favesport", null));
				preference.put(PreferenceManager.getDefaultSharedPreferences(context).getString("favesport", null)+ " "+PreferenceManager.getDefaultSharedPreferences(context).getString("favesportlevel", null));
				
				HashMap<String, String> headers = new HashMap<String, String>();

				headers.put("Content-type", "application/json; charset=utf-8");
				headers.put("Authorization", "Bearer " + authToken);
				
				String url = "https://portal.example/felizdecathloncmb/rest/user/preferences";
				String requestBody = preference.toString();
				Response.Listener<String> successListener = new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						Log.e(POST_PREFERENCE_TAG, response);

					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				};
				
				FelizRequest req = new FelizRequest(Request.Method.POST, url,
						headers, null, requestBody, successListener,errorListener);
				// The request is queued under POST_PREFERENCE_TAG; a response is only logged.
				NetworkRequester.getInstance(context).addToRequestQueue(req, POST_PREFERENCE_TAG);
			
			}

			@Override
			public void onError(Exception e) {
				// If the token request fails, the preference POST is skipped.
				e.printStackTrace();
			}

			
		});
	}

	
	/**
	 * Adds all dynamic fragments to the given container id of the activity.
	 */
	public static void addDynamicFragments(FragmentActivity fragmentActivity, int layoutID)
	{
		// check if the user has already done the registration
		if (MobileAuthenticationHelper.getInstance(fragmentActivity)
				.getRegDate().getTime() > 0) {
			
			// days between now and the registration date
			Date currentDate = Calendar.getInstance().getTime();
			// This runs only when the registration date is after the epoch. With
			// DAYS_TILL_FIRST_DYNAMIC_CONTENT at 0, any non-negative day count passes.
			long daysBetween = AndroidUtils.getDaysBetween(currentDate,
					MobileAuthenticationHelper.getInstance(fragmentActivity)
							.getRegDate());

			if (daysBetween >= DAYS_TILL_FIRST_DYNAMIC_CONTENT) {
				// add Products Fragment first
				try {
					// Products are added before facts; a JSONException from the products card
					// skips the facts card too.
					DecathlonFragmentFactory.addProductsFragment(
							fragmentActivity, layoutID);
					// add Facts Fragment second
					DecathlonFragmentFactory.addFactFragment(
							fragmentActivity, layoutID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Synchronizes all the fetchable data.
	 */
	public static void sync(Context context, AuthenticationHelper authHelper)
	{
		// Recommended objects are fetched and actions synced before the preference sync.
		RESTObjectHelper.getInstance(context,
				authHelper).fetchRecommendedObjects();
		
		RESTObjectHelper.getInstance(context,
				authHelper).syncActions();
		
		syncPreferences(context, authHelper);
	}
	
}
