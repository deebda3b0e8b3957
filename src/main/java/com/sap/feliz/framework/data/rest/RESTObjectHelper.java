/*
 * Sends locally stored card actions and pedometer records to the REST server and stores
 * recommended objects fetched from it, each call first getting an access token from the
 * authentication helper. A sync records the time it began and saves it to SharedPreferences only
 * after the server responds, so a failed upload leaves the stored time unchanged and the next sync
 * reads from the same point. Pedometer uploads are also throttled to one per 15 minutes unless
 * forced. Fetched objects are stored only when no object with the same id and type is already
 * held.
 */
package com.sap.feliz.framework.data.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.AuthenticationHelper.ActionCallback;
import com.sap.feliz.framework.constants.FelizConstants.FelizREST;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.feliz.framework.network.FelizJsonRequest;
import com.sap.feliz.framework.network.FelizRequest;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.feliz.framework.network.NetworkRequester.NetworkRequesterCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTObjectHelper {
	private Context context;

	private static final String GET_OBJECT_TAG = "com.sap.feliz.framework.data.rest.request.tag.object";
	protected static final String POST_ACTION_TAG = "com.sap.feliz.framework.data.rest.request.tag.action";
	private static final String GET_CONTEST_OBJECT_TAG="com.sap.feliz.framework.data.rest.request.tag.object.contest.leaders";
	
	
	protected static final String USER_POST_ACTION_TAG = "com.sap.feliz.framework.data.rest.request.tag.action.created"; 
	protected static final String POST_PEDOMETER_TAG = "com.sap.feliz.framework.data.rest.request.tag.pedometer.created";
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	private static final long PEDO_SYNC_INTERVAL = 15 * 60 * 1000; // 15 mins
	
	private static RESTObjectHelper instance;
	private AuthenticationHelper authHelper;
	
	protected JSONArray leadersArray;
	private RESTObjectHelper(Context context,AuthenticationHelper authHelper){
		this.context=context;
		this.authHelper=authHelper;
	}
	/**
	 * The first call's context and authentication helper are kept for the process; arguments on
	 * later calls are ignored.
	 */
	public synchronized static RESTObjectHelper getInstance(Context context,AuthenticationHelper authHelper) {
		if(instance==null){
			instance=new RESTObjectHelper(context,authHelper);
		}
		return instance;
	}
	
	public void makeMobileAuthenticatedRequest(final int method, final String url,
			final HashMap<String, String> headers,
			final HashMap<String, String> params, final JSONObject body,
			final NetworkRequesterCallback<JSONObject> cb, final String tag) {
		authHelper.getAccessToken(new ActionCallback() {

			@Override
			public void onSuccess(String accessToken) {
				HashMap<String, String> requestHeaders = new HashMap<String, String>();
				// headers must be non-null, since its entries are copied into a new map.
				requestHeaders.putAll(headers);
				// Set after the caller's headers, so it replaces any Authorization header the
				// caller passed.
				requestHeaders.put("Authorization", "Bearer " + accessToken);

				FelizJsonRequest req = new FelizJsonRequest(method, url,
						requestHeaders, params, body, cb);
				NetworkRequester.getInstance(context).addToRequestQueue(req,
						tag);
			}

			@Override
			public void onError(Exception e) {
				// A failed token request reaches the caller's callback, and no network request is
				// made.
				cb.onError(e);
			}
		});
	}
	public void syncActions() {
		authHelper.getAccessToken(new ActionCallback() {
			
			@Override
			public void onSuccess(String accessToken) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Defaults to 0 when no action sync has ever succeeded.
				long lastSyncTime = sp
						.getLong("lastActionSyncTime", 0L);
				// Taken before the read, so actions changed while the upload is in flight are sent
				// next time.
				final long syncTime = Calendar.getInstance().getTimeInMillis();
				JSONArray data = FelizDBHandler.getInstance(context)
						.getCardActionsToSync(lastSyncTime);
				
				HashMap<String, String> requestHeaders = new HashMap<String, String>();
				requestHeaders.put("Content-type",
						"application/json; charset=utf-8");
				requestHeaders.put("Authorization", "Bearer " + accessToken);

				FelizRequest request = new FelizRequest(Method.POST,
						FelizREST.ACTIONS_URL, requestHeaders, null,
						data.toString(), new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(context);
								// Saved only in the success listener; the error listener does
								// nothing, so after a failure the next sync reads actions from the
								// old time again.
								sp.edit()
										.putLong(
												"lastActionSyncTime",
												syncTime)
										.commit();
								// The server response is logged at error level.
								Log.e(POST_ACTION_TAG, response);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				NetworkRequester.getInstance(context).addToRequestQueue(
						request, POST_ACTION_TAG);
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});

		
	}
	/**
	 * Example: last sync at 1000000 ms and now 1800000 ms gives a delta of 800000, below 900000,
	 * so nothing is sent unless isForceful is true.
	 */
	public void syncPedometerRecords(boolean isForceful) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Final because the token callback reads it later as the lower bound for records.
		final long lastSyncTime = sp.getLong("lastPedometerSyncTime", 0L);
		long delta = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
		if(isForceful || delta > PEDO_SYNC_INTERVAL) {
			authHelper.getAccessToken(new ActionCallback() {
				
				@Override
				public void onSuccess(String accessToken) {
					// Uses the lastSyncTime read before the token call as the lower bound for the
					// records. The new sync time is taken before the read, so records written
					// while the upload is in flight are sent next time.
					final long syncTime = Calendar.getInstance().getTimeInMillis();
					JSONArray data = PedometerDBHandler.getInstance(context).records(lastSyncTime);
					HashMap<String, String> requestHeaders = new HashMap<String, String>();
					requestHeaders.put("Content-type",
							"application/json; charset=utf-8");
					requestHeaders.put("Authorization", "Bearer " + accessToken);

					FelizRequest request = new FelizRequest(Method.POST,
							FelizREST.PEDOMETER_DATA_URL, requestHeaders, null,
							data.toString(), new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									SharedPreferences sp = PreferenceManager
											.getDefaultSharedPreferences(context);
									sp.edit()
											.putLong(
													"lastPedometerSyncTime",
													syncTime)
											.commit();
									
									// Logged under the action tag, while the request itself is
									// queued under the pedometer tag.
									Log.e(POST_ACTION_TAG, response);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
					NetworkRequester.getInstance(context).addToRequestQueue(
							request, POST_PEDOMETER_TAG);
					
				}
				
				@Override
				public void onError(Exception e) {
					e.printStackTrace();
				}
			});
		}
	}
	
	/**
	 * Asks the server for recommended objects, sending the last received time from the local
	 * database as the "after" header.
	 */
	public void fetchRecommendedObjects() {

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("after", Long.toString(FelizDBHandler.getInstance(context)
				.getLastReceivedTime()));
		HashMap<String, String> params = new HashMap<String, String>();
		makeMobileAuthenticatedRequest(Method.GET, FelizREST.OBJECT_URL,
				headers, params, null,
				new NetworkRequesterCallback<JSONObject>() {

					@Override
					public void onResponse(JSONObject jso) {

						try {

							// A missing "single" array throws JSONException, which skips the whole
							// response, including the grouped part.
							JSONArray arr = jso.getJSONArray("single");
							for (int i = 0; i < arr.length(); i++) {
								
								// Entries that are not JSON objects are skipped.
								if (arr.get(i) instanceof JSONObject) {
									JSONObject obj = (JSONObject) arr.get(i);
									FelizObject fObj = FelizDBHandler
											.getInstance(context).getObject(
													obj.getString("id"),
													obj.getString("type"));
									// Objects already stored under the same id and type are left
									// as they are, not updated with the new copy.
									if (fObj == null) {
										// Stamps the local arrival time into the object before
										// storing it.
										obj.put("receivedTime", Calendar
												.getInstance()
												.getTimeInMillis());
										FelizDBHandler.getInstance(context).putObject(
												new FelizObject(obj));
									}

								}
							}

							// Its keys are only used to reach the values; each value that is a
							// JSON object is handled like a "single" entry.
							JSONObject groupObj = jso.getJSONObject("grouped");

							Iterator<String> keys = groupObj.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								if (groupObj.get(key) instanceof JSONObject) {
									JSONObject singleObj = (JSONObject) groupObj
											.get(key);
									FelizObject fObj=FelizDBHandler
											.getInstance(context).getObject(
													singleObj.getString("id"),
													singleObj.getString("type"));
									if (fObj == null) {
										singleObj.put("receivedTime", Calendar
												.getInstance()
												.getTimeInMillis());
										FelizDBHandler.getInstance(context).putObject(
												new FelizObject(singleObj));
									}

								}

							}

						} catch (JSONException e) {
							// Objects stored before the exception stay in the database; entries
							// after it are not processed.
							Log.e(GET_OBJECT_TAG, e.toString());
						}

					}

					@Override
					public void onError(Exception e) {
						Log.e(GET_OBJECT_TAG, e.toString());
					}
				}, GET_OBJECT_TAG);
	}

}
