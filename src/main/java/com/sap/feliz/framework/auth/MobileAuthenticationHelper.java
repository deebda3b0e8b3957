/*
 * Registers a user by phone number and keeps the credentials used to get access tokens. A single
 * instance, loaded from a private preferences file, holds a hashed username, a random UUID used as
 * password salt, the cached token with its expiry, and the registration date; writeToSharedPref
 * saves them all together. createAccount posts the user's details with the derived username and
 * password. sendVerificationMessage and the two check methods confirm the phone through a
 * four-character code cut from the salt. getAccessToken logs in with those credentials and then
 * fetches a token. On a fresh install the username is filled only by setUsername, which
 * createAccount calls.
 */
package com.sap.feliz.framework.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.SmsManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.sap.feliz.framework.constants.FelizConstants.FelizMobileAuth;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.feliz.framework.network.FelizJsonRequest;
import com.sap.feliz.framework.network.FelizRequest;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.feliz.framework.utils.CryptoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthenticationHelper implements AuthenticationHelper {

	/**
	 * Profile sent at registration. toJSON and the JSONObject constructor use the same keys, with
	 * gender under "sex", so non-null fields read back unchanged.
	 */
	public static class RegisterDetails {
		public String name;
		public String email;
		public String gender;
		public String phone;

		public String getEmail() {
			return email;
		}

		public String getGender() {
			return gender;
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}

		/**
		 * pGender true maps to "F" and false to "M"; this constructor yields no other gender
		 * value.
		 */
		public RegisterDetails(String pName, String pEmail, boolean pGender, String pPhone) {
			email = pEmail;
			name = pName;
			if (pGender) {
				gender = "F";
			} else {
				gender = "M";
			}
			phone = pPhone;
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject ret = new JSONObject();
			ret.put("name", name);
			ret.put("email", email);
			ret.put("sex", gender);
			ret.put("phone", phone);
			return ret;
		}

		/**
		 * getString throws JSONException if any of the four keys is missing, so incomplete objects
		 * are rejected.
		 */
		public RegisterDetails(JSONObject obj) throws JSONException {
			email = obj.getString("email");
			name = obj.getString("name");
			gender = obj.getString("sex");
			phone = obj.getString("phone");
		}
	}

	/**
	 * Same key and preferences file as DummyAuthenticationHelper, so both classes share the stored
	 * registration date.
	 */
	public static final String DATA_REGISTRATION_DATE_KEY = "com.sap.feliz.framework.auth.mobile.data.registrationdate";

	private static final String LOGIN_TAG = "com.sap.feliz.framework.auth.mobile.data.volley.login";
	protected static final String TOKEN_TAG = "com.sap.feliz.framework.auth.mobile.data.volley.token";
	/**
	 * Public so code outside the class can cancel a registration by tag as well as through
	 * cancelRegisterRequest.
	 */
	public static final String REGISTRATION_TAG = "com.sap.feliz.framework.auth.mobile.data.volley.register";
	private static final String DATA_USERNAME_KEY = "com.sap.feliz.framework.auth.mobile.data.username";
	private static final String DATA_ACCESS_TOKEN = "com.sap.feliz.framework.auth.mobile.data.accesstoken";
	private static final String DATA_ACCESS_TOKEN_EXPIRY = "com.sap.feliz.framework.auth.mobile.data.accesstokenexpiry";
	/**
	 * The salt UUID is stored as two longs, since SharedPreferences has no UUID type.
	 */
	private static final String DATA_PASSWORD_SALT_KEY_LSB = "com.sap.feliz.framework.auth.mobile.data.passsalt.lsb";
	private static final String DATA_PASSWORD_SALT_KEY_MSB = "com.sap.feliz.framework.auth.mobile.data.passsalt.msb";

	private String username;
	private String accessToken;
	private long accessTokenExpiry;
	/**
	 * A least-significant half of 0 is read as "no salt yet" by the constructor.
	 */
	private long uuidMSB = 0;
	private long uuidLSB = 0;
	private Date regDate;
	private Context context;

	private static MobileAuthenticationHelper instance;

	private MobileAuthenticationHelper(Context context) {
		this.context = context;
		readFromSharedPref();
		// A stored value of 0, the default for a missing key, marks a first run. A random UUID is
		// generated and saved at once, so the password and verification code stay the same across
		// restarts.
		if (uuidLSB == 0) {
			generateUuid();
			writeToSharedPref();
		}
	}

	private void generateUuid() {
		UUID uuid = UUID.randomUUID();
		uuidLSB = uuid.getLeastSignificantBits();
		uuidMSB = uuid.getMostSignificantBits();
	}

	public String getUuid() {
		return new UUID(uuidMSB, uuidLSB).toString();
	}

	private String getVCODE() {
		// Takes characters 1 to 4 of the decimal text of the low salt half. For -8123456789 that
		// is "8123", skipping the minus sign; for 5123456789 it is "1234", skipping the first
		// digit.
		return Long.toString(uuidLSB).substring(1, 5);
	}

	@Override
	public Date getRegDate() {

		return regDate;
	}

	public void setUsername(String normalizedPhoneNumber) {
		// The same phone number always gives the same username. Locale.ENGLISH keeps the
		// uppercasing independent of the device language.
		username = FelizMobileAuth.USERNAME_PREFIX + CryptoUtils.getOneWayHash(FelizMobileAuth.CRYPTO_HASH_ALGORITHM, normalizedPhoneNumber).toUpperCase(Locale.ENGLISH);
	}

	public void cancelRegisterRequest() {
		NetworkRequester.getInstance(context).cancelRequest(REGISTRATION_TAG);
	}

	public void cancelLoginRequest() {
		NetworkRequester.getInstance(context).cancelRequest(LOGIN_TAG);
	}

	public void cancelTokenRequest() {
		NetworkRequester.getInstance(context).cancelRequest(TOKEN_TAG);
	}

	@Override
	public void getAccessToken(final ActionCallback ncb) {

		// The token is reused only while it is non-null and the current epoch milliseconds are
		// below the stored expiry. An expiry of 0 always forces a new login.
		if (accessToken != null && Calendar.getInstance().getTimeInMillis() < accessTokenExpiry) {
			ncb.onSuccess(accessToken);
		} else {
			Map<String, String> params = new HashMap<>();
			// Null when setUsername has not run and no username was stored.
			params.put("xs-username", username);
			params.put("xs-password", getPassword());
			final FelizRequest req = new FelizRequest(Method.POST,
					"https://backend.example/auth/login", null, params, null,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								// Non-JSON text or a missing "login" key throws JSONException,
								// which is reported through onError.
								if (new JSONObject(response).getBoolean("login")) {
									final FelizJsonRequest req2 = new FelizJsonRequest(Method.GET,
											"https://backend.example/auth/token", null,
											null, null, new Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													try {
														accessToken = response.getString("accessToken");
														// Compared later with Calendar milliseconds, so the
														// value is treated as an absolute epoch-millisecond
														// time.
														accessTokenExpiry = response.getLong("expires");
														// Persisted before the callback, so the token
														// survives a restart; username and salt are
														// rewritten too.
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
									// Only this second stage uses TOKEN_TAG; cancelTokenRequest
									// stops it, but not the login that came before it.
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
			NetworkRequester.getInstance(context).addToRequestQueue(req, LOGIN_TAG);

		}

	}

	public String getUsername() {

		return username;
	}

	public String getPassword() {
		// The password is recomputed on each call from the device IMEI plus the salt UUID and is
		// never stored. It stays the same only while both inputs stay the same.
		return FelizMobileAuth.PASSWD_PREFIX + CryptoUtils.getOneWayHash(FelizMobileAuth.CRYPTO_HASH_ALGORITHM, PhoneUtils.getDeviceIMEI(context) + getUuid());
	}

	public void sendVerificationMessage(String normalizedPhoneNumber) {

		SmsManager sms = SmsManager.getDefault();
		// Message text is the constant, a colon, then the code, for example "<constant>:8123" when
		// the code is "8123".
		sms.sendTextMessage(normalizedPhoneNumber, null, FelizMobileAuth.VERIFY_MESSAGE_CONSTANT + ":" + getVCODE(), null,
				null);
	}

	public boolean checkVerificationMessage(String message) {
		// The text must split into exactly two parts: the constant, then the current code. Extra
		// colons give more parts and fail the check.
		String[] parts = message.split(":");
		return (parts.length == 2 && parts[0].equals(FelizMobileAuth.VERIFY_MESSAGE_CONSTANT) && parts[1]
				.equals(getVCODE()));
	}

	public boolean checkVerificationCode(String enteredVcode) {
		// Comparison for a code typed in by the user; a null argument returns false.
		return this.getVCODE().equals(enteredVcode);
	}

	/**
	 * Missing entries give a null username and token, a zero salt and expiry, and a registration
	 * date at epoch zero.
	 */
	private void readFromSharedPref() {

		SharedPreferences prefs = context.getSharedPreferences("FelizMobileAuthenticationCredentials",
				Context.MODE_PRIVATE);
		username = prefs.getString(DATA_USERNAME_KEY, null);
		uuidLSB = prefs.getLong(DATA_PASSWORD_SALT_KEY_LSB, 0);
		uuidMSB = prefs.getLong(DATA_PASSWORD_SALT_KEY_MSB, 0);
		accessToken = prefs.getString(DATA_ACCESS_TOKEN, null);
		accessTokenExpiry = prefs.getLong(DATA_ACCESS_TOKEN_EXPIRY, 0);
		regDate = new Date(prefs.getLong(DATA_REGISTRATION_DATE_KEY, 0));

	}

	private void writeToSharedPref() {

		Editor prefsE = context.getSharedPreferences("FelizMobileAuthenticationCredentials",
				Context.MODE_PRIVATE).edit();
		prefsE.putString(DATA_USERNAME_KEY, username);
		prefsE.putLong(DATA_PASSWORD_SALT_KEY_LSB, uuidLSB);
		prefsE.putLong(DATA_PASSWORD_SALT_KEY_MSB, uuidMSB);
		prefsE.putString(DATA_ACCESS_TOKEN, accessToken);
		prefsE.putLong(DATA_ACCESS_TOKEN_EXPIRY, accessTokenExpiry);
		// regDate is set from preferences in the constructor and is never null here.
		prefsE.putLong(DATA_REGISTRATION_DATE_KEY, regDate.getTime());
		prefsE.commit();
	}

	public static MobileAuthenticationHelper getInstance(Context context) {
		// The context from the first call is kept; contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new MobileAuthenticationHelper(context);
		}
		return instance;
	}

	public void createAccount(final String normalizedPhoneNumber, final RegisterDetails details,
			final ActionCallback ncb) {
		// The username is set in memory before the request. It is saved only when registration
		// succeeds, but it stays in memory after a failure.
		setUsername(normalizedPhoneNumber);
		try {
			JSONObject obj = details.toJSON();
			obj.put("username", this.username);
			// Sends the same derived password that getAccessToken later uses to log in.
			obj.put("password", this.getPassword());

			final FelizJsonRequest req = new FelizJsonRequest(Method.POST,
					"https://backend.example/auth/register", null, null, obj,
					new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// The registration date is set only after the server accepts, and is
							// saved together with the username and salt.
							regDate = new Date(Calendar.getInstance().getTimeInMillis());
							MobileAuthenticationHelper.this.writeToSharedPref();
							// Success here signals registration only; no token is delivered, and
							// getAccessToken still has to fetch one.
							ncb.onSuccess("");
							Log.d("response", response.toString());
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("error", "Error: " + error.getMessage());
							ncb.onError(error);
						}
					});
			// Timeout of 2500 ms, 0 retries and a backoff multiplier of 1.0, so a slow or failed
			// registration is reported once and not posted again.
			req.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
			NetworkRequester.getInstance(context).addToRequestQueue(req, REGISTRATION_TAG);

		} catch (JSONException e) {
			// Reached if the JSON body cannot be built; no request is queued in that case.
			ncb.onError(e);
		}

	}
}
