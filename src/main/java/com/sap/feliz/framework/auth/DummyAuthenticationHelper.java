/*
 * Keeps a single shared instance that gets access tokens with fixed credentials from getUsername
 * and getPassword. It caches the token and its expiry in memory and in a private preferences file.
 * getAccessToken returns the cached token while it is unexpired. Otherwise it posts a login, then
 * requests a token, then saves the token before calling back. createAccount only records and saves
 * a local registration date. The file name and keys are the same ones MobileAuthenticationHelper
 * uses, so both classes read and overwrite the same stored token.
 */
package com.sap.feliz.framework.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.sap.feliz.framework.network.FelizJsonRequest;
import com.sap.feliz.framework.network.FelizRequest;
import com.sap.feliz.framework.network.NetworkRequester;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DummyAuthenticationHelper implements AuthenticationHelper {
	/**
	 * Public so other code can read the stored registration date directly from the shared
	 * preferences file.
	 */
	public static final String DATA_REGISTRATION_DATE_KEY = "com.sap.feliz.framework.auth.mobile.data.registrationdate";

	/**
	 * Tags for queued requests, so cancelLoginRequest and cancelTokenRequest can drop the matching
	 * stage.
	 */
	private static final String LOGIN_TAG = "com.sap.feliz.framework.auth.mobile.data.volley.login";
	protected static final String TOKEN_TAG = "com.sap.feliz.framework.auth.mobile.data.volley.token";
	private static final String DATA_ACCESS_TOKEN = "com.sap.feliz.framework.auth.mobile.data.accesstoken";
	private static final String DATA_ACCESS_TOKEN_EXPIRY = "com.sap.feliz.framework.auth.mobile.data.accesstokenexpiry";

	private String accessToken;
	/**
	 * Absolute expiry in epoch milliseconds; the default of 0 makes the cache check fail and
	 * forces a new login.
	 */
	private long accessTokenExpiry;
	private Date regDate;
	private Context context;

	/**
	 * Built lazily by getInstance and reused for the life of the process.
	 */
	private static DummyAuthenticationHelper instance;

	@Override
	public Date getRegDate() {

		return regDate;
	}

	public void cancelLoginRequest() {
		NetworkRequester.getInstance(context).cancelRequest(LOGIN_TAG);
	}

	public void cancelTokenRequest() {
		NetworkRequester.getInstance(context).cancelRequest(TOKEN_TAG);
	}

	@Override
	public void getAccessToken(final ActionCallback ncb) {

		// Cache check example: with an expiry of 1000 and a current time of 999 the cached token
		// is returned; at 1000 or later a new login starts.
		if (accessToken != null && Calendar.getInstance().getTimeInMillis() < accessTokenExpiry) {
			ncb.onSuccess(accessToken);
		} else {
			Map<String, String> params = new HashMap<>();
			params.put("xs-username", getUsername());
			params.put("xs-password", getPassword());
			final FelizRequest req = new FelizRequest(Method.POST,
					"https://backend.example/auth/login", null, params, null,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								// The login body is parsed as JSON. Non-JSON text or a missing
								// "login" key throws JSONException, which is passed to onError.
								if (new JSONObject(response).getBoolean("login")) {
									// The token request is sent only after login reports success,
									// and it carries no credentials of its own.
									final FelizJsonRequest req2 = new FelizJsonRequest(Method.GET,
											"https://backend.example/auth/token", null,
											null, null, new Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													try {
														accessToken = response.getString("accessToken");
														// Stored as is and later compared against Calendar
														// milliseconds, so the server value is treated as an
														// epoch-millisecond time.
														accessTokenExpiry = response.getLong("expires");
														// Saved before the callback, so an instance rebuilt
														// after a restart reuses the token.
														writeToSharedPref();
														ncb.onSuccess(accessToken);
													} catch (JSONException e) {
														ncb.onError(e);
													}
												}
											}, new ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													ncb.onError(error);
												}
											});
									NetworkRequester.getInstance(context).addToRequestQueue(req2, TOKEN_TAG);

								} else {
									ncb.onError(new Exception("Login Failed"));
								}
							} catch (JSONException e) {
								ncb.onError(e);
							}
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ncb.onError(error);
						}
					});
			// Only the login stage carries LOGIN_TAG; once login succeeds, the token stage is
			// cancelled with cancelTokenRequest instead.
			NetworkRequester.getInstance(context).addToRequestQueue(req, LOGIN_TAG);

		}

	}

	public String getUsername() {
		return "DUMMY_USER_PLACEHOLDER";
	}

	public String getPassword() {
		return "PASSWORD_PLACEHOLDER";
	}

	/**
	 * Missing entries give a null token, an expiry of 0 and a registration date at epoch zero, so
	 * regDate is never null.
	 */
	private void readFromSharedPref() {

		SharedPreferences prefs = context.getSharedPreferences("FelizMobileAuthenticationCredentials",
				Context.MODE_PRIVATE);
		accessToken = prefs.getString(DATA_ACCESS_TOKEN, null);
		accessTokenExpiry = prefs.getLong(DATA_ACCESS_TOKEN_EXPIRY, 0);
		regDate = new Date(prefs.getLong(DATA_REGISTRATION_DATE_KEY, 0));

	}

	/**
	 * Writes all three values together; commit saves synchronously.
	 */
	private void writeToSharedPref() {

		Editor prefsE = context.getSharedPreferences("FelizMobileAuthenticationCredentials",
				Context.MODE_PRIVATE).edit();
		prefsE.putString(DATA_ACCESS_TOKEN, accessToken);
		prefsE.putLong(DATA_ACCESS_TOKEN_EXPIRY, accessTokenExpiry);
		prefsE.putLong(DATA_REGISTRATION_DATE_KEY, regDate.getTime());
		prefsE.commit();
	}

	/**
	 * Private so that getInstance is the only way to create the object; state is loaded from
	 * preferences right away.
	 */
	private DummyAuthenticationHelper(Context context) {
		this.context = context;
		readFromSharedPref();
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static DummyAuthenticationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DummyAuthenticationHelper(context);
		}
		return instance;
	}

	/**
	 * Records the registration locally only; no network request is made.
	 */
	public void createAccount() {
		regDate = new Date(Calendar.getInstance().getTimeInMillis());
		writeToSharedPref();
	}

}
